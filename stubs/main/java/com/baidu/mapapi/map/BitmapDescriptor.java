// Stand-in for the Baidu map SDK's BitmapDescriptor: holds its bitmap in the private field "a" (TrackMapView reads it by reflection).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private Bitmap a;

    BitmapDescriptor(Bitmap bitmap) {
        a = bitmap;
    }
}
