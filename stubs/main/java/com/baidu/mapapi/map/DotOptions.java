// Stand-in for the Baidu map SDK's DotOptions: the data for a new Dot.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class DotOptions extends OverlayOptions {
    private int color = 0xff000000, radius = 5;
    private LatLng center;

    public DotOptions color(int color) { this.color = color; return this; }

    public DotOptions radius(int radius) { this.radius = radius; return this; }

    public DotOptions center(LatLng center) { this.center = center; return this; }

    @Override
    Overlay build() {
        Dot d = new Dot();
        d.color = color;
        d.radius = radius;
        d.center = center;
        return d;
    }
}
