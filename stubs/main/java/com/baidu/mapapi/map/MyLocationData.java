// Stand-in for the Baidu map SDK's MyLocationData: the my-location dot's position, speed and heading.
package com.baidu.mapapi.map;

public class MyLocationData {
    public final double latitude;
    public final double longitude;
    public final float speed;
    public final float direction;

    MyLocationData(Builder b) {
        latitude = b.latitude;
        longitude = b.longitude;
        speed = b.speed;
        direction = b.direction;
    }

    public static class Builder {
        private double latitude, longitude;
        private float speed, direction;

        public Builder latitude(double v) { latitude = v; return this; }

        public Builder longitude(double v) { longitude = v; return this; }

        public Builder speed(float v) { speed = v; return this; }

        public Builder direction(float v) { direction = v; return this; }

        public MyLocationData build() { return new MyLocationData(this); }
    }
}
