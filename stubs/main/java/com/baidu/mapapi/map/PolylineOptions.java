// Stand-in for the Baidu map SDK's PolylineOptions: the data for a new Polyline.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    private int width = 5, color = 0xff000000;
    private List<LatLng> points;
    private Bundle extraInfo;

    public PolylineOptions width(int width) { this.width = width; return this; }

    public PolylineOptions color(int color) { this.color = color; return this; }

    /**
     * Accepts null or short lists; the SDK's points() throws on null or on fewer than two points.
     */
    public PolylineOptions points(List<LatLng> points) { this.points = points; return this; }

    public PolylineOptions extraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; return this; }

    @Override
    Overlay build() {
        Polyline p = new Polyline();
        p.width = width;
        p.color = color;
        p.points = points == null ? new ArrayList<LatLng>() : new ArrayList<>(points);
        p.extraInfo = extraInfo;
        return p;
    }
}
