// Stand-in for the Baidu map SDK's Dot: centre, colour and radius kept as data.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Dot extends Overlay {
    LatLng center;
    int color, radius;

    public LatLng getCenter() {
        return center;
    }
}
