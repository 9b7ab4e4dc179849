// Stand-in for the Baidu map SDK's Projection: Web-Mercator screen pixels around the map's current target and zoom.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    static double[] world(LatLng p, double zoom) {
        double size = 256 * Math.pow(2, zoom), s = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size};
    }

    public LatLng fromScreenLocation(Point p) {
        if (map.target == null || p == null) return null;
        double size = 256 * Math.pow(2, map.zoom);
        double[] c = world(map.target, map.zoom);
        // Ignores map rotation and overlook tilt, which the SDK's own projection takes into
        // account.
        double x = c[0] + p.x - map.view.getWidth() / 2.0, y = c[1] + p.y - map.view.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, x / size * 360 - 180);
    }
}
