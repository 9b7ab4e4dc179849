/*
 * Keeps the overlays added to a Baidu map so they can all be removed together. Subclasses provide
 * the marker and polyline click handling.
 */
package com.ctc.apps.util;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener {

    private BaiduMap map;
    private List<OverlayOptions> overlayOptions;
    List<Overlay> overlays;

    public OverlayManager(BaiduMap map) {
        this.map = map;
        overlayOptions = new ArrayList<OverlayOptions>();
        overlays = new ArrayList<Overlay>();
    }

    public final void clearOverlays() {
        if (map == null) {
            return;
        }

        // Removes each overlay from the map, then empties both lists; with no map, the lists are
        // left unchanged.
        for (Overlay marker : overlays) {
            marker.remove();
        }

        overlayOptions.clear();
        overlays.clear();
    }

}
