/*
 * Serializable record of one position fix: coordinates, altitude, speed, heading, time and flags,
 * plus settings from a $DWXX report, with a multi-line text form for display.
 */
package com.ctc.apps.message;

import java.io.Serializable;
import java.text.MessageFormat;

public class GeoPoint implements Serializable {
    public int index;
    public int locationType;
    public double longitude;
    public double latitude;
    public float altitude;
    public boolean flagB;
    public boolean flagE;
    // 定位时间
    public String time = "0";
    public String bid;
    public float direction;
    public float speed;
    public boolean emergency;

    public String label;
    public int count;
    // $DWXX details
    public int queryMode;
    public int locateInterval;
    public int elevationAnomaly;
    public boolean highSpeedMode;
    public boolean locatorMode;
    public boolean singleMode;
    public String altitudeMode;

    /**
     * Leaves every number at zero and time at "0".
     */
    public GeoPoint() {
    }

    public GeoPoint(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Fills the fields of a tracked fix; index, type, flags and the $DWXX settings stay at their
     * defaults.
     */
    public GeoPoint(String bid, double longitude, double latitude, float altitude,
                    float speed, float direction, String time) {
        this.bid = bid;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.direction = direction;
        this.time = time;
    }

    @Override
    public String toString() {
        // Only nine fields are shown; index, flags, label, count and the $DWXX settings are left
        // out. MessageFormat formats numbers by locale with at most three decimals, so a longitude
        // of 116.397128 prints as 116.397.
        return MessageFormat.format("定位类型:{0}\r\n" +
                        "经度: {1}\r\n" +
                        "纬度: {2}\r\n" +
                        "高程: {3} \r\n" +
                        "定位时间: {4}\r\n" +
                        "direction:{5}\r\n" +
                        "speed:{6}\r\n" +
                        "BID:{7}\r\n" +
                        "emergencyLocation:{8}\r\n",
                locationType,
                longitude,
                latitude,
                altitude,
                time,
                direction,
                speed,
                bid,
                emergency);
    }
}
