// Stand-in for the Baidu location SDK's BDLocation: a fix; latitude and longitude start at Double.MIN_VALUE (no fix).
package com.baidu.location;

public class BDLocation {
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;
    private double altitude;
    private float speed;
    private float direction = -1;
    /**
     * The time is stored, but this stub has no getTime(), which the SDK's BDLocation has.
     */
    private String time;

    public double getLatitude() { return latitude; }

    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }

    public void setLongitude(double longitude) { this.longitude = longitude; }

    public double getAltitude() { return altitude; }

    public void setAltitude(double altitude) { this.altitude = altitude; }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public float getDerect() { return direction; }

    public void setDirection(float direction) { this.direction = direction; }

    public void setTime(String time) { this.time = time; }
}
