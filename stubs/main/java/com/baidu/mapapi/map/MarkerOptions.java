// Stand-in for the Baidu map SDK's MarkerOptions: the data for a new Marker.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    private BitmapDescriptor icon;
    private LatLng position;
    private Bundle extraInfo;
    private String title;

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions extraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    @Override
    Overlay build() {
        // Nothing is checked here; the SDK throws when a marker without a position or icon is
        // added.
        Marker m = new Marker();
        m.icon = icon;
        m.position = position;
        m.extraInfo = extraInfo;
        m.title = title;
        return m;
    }
}
