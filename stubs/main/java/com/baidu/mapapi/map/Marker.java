// Stand-in for the Baidu map SDK's Marker: icon, position and title kept as data.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    String title;
    BitmapDescriptor icon;
    LatLng position;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public BitmapDescriptor getIcon() { return icon; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }
}
