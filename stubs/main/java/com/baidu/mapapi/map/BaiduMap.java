// Stand-in for the Baidu map SDK's BaiduMap: no drawing; overlays, info window, status, type and my-location data kept as data.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    final MapView view;
    final ArrayList<Overlay> overlays = new ArrayList<>();
    InfoWindow infoWindow;
    LatLng target;
    float zoom = 12;
    int mapType = MAP_TYPE_NORMAL;
    boolean loaded, myLocationEnabled;
    MyLocationConfiguration myLocationConfiguration;
    MyLocationData locationData;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;
    OnPolylineClickListener polylineClickListener;
    OnMapLongClickListener mapLongClickListener;
    OnMapLoadedCallback mapLoadedCallback;

    BaiduMap(MapView view) {
        this.view = view;
        // Reports the map as loaded on the next main-loop turn after construction, since nothing
        // is fetched or drawn.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (mapLoadedCallback != null) mapLoadedCallback.onMapLoaded();
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }

    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }

    public void setOnPolylineClickListener(OnPolylineClickListener l) { polylineClickListener = l; }

    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }

    public void setOnMapLoadedCallback(OnMapLoadedCallback l) { mapLoadedCallback = l; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public void setMyLocationConfigeration(MyLocationConfiguration c) { myLocationConfiguration = c; }

    public void setMyLocationData(MyLocationData data) { locationData = data; }

    public MyLocationData getLocationData() { return locationData; }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay o = options.build();
        o.map = this;
        overlays.add(o);
        return o;
    }

    public void clear() {
        for (Overlay o : overlays) o.map = null;
        overlays.clear();
        infoWindow = null;
    }

    public void setMapStatus(MapStatusUpdate u) {
        if (u.bounds != null && u.bounds.southwest != null) {
            target = new LatLng((u.bounds.southwest.latitude + u.bounds.northeast.latitude) / 2,
                    (u.bounds.southwest.longitude + u.bounds.northeast.longitude) / 2);
            double[] sw = Projection.world(u.bounds.southwest, 0), ne = Projection.world(u.bounds.northeast, 0);
            double dx = ne[0] - sw[0], dy = sw[1] - ne[1];
            if (view.getWidth() > 0 && view.getHeight() > 0 && (dx > 0 || dy > 0))
                zoom = clampZoom(Math.log(Math.min(view.getWidth() / dx, view.getHeight() / dy)) / Math.log(2));
        }
        if (u.target != null) target = u.target;
        if (!Float.isNaN(u.zoom)) zoom = clampZoom(u.zoom);
    }

    private static float clampZoom(double z) {
        return (float) Math.max(3, Math.min(21, z));
    }

    /**
     * Both overloads apply the new status at once and ignore any duration, whereas the SDK
     * animates the change.
     */
    public void animateMapStatus(MapStatusUpdate u) { setMapStatus(u); }

    public void animateMapStatus(MapStatusUpdate u, int durationMs) { setMapStatus(u); }

    public void setMapType(int type) { mapType = type; }

    public Projection getProjection() { return loaded ? new Projection(this) : null; }

    public void showInfoWindow(InfoWindow w) { infoWindow = w; }

    public void hideInfoWindow() { infoWindow = null; }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        boolean onPolylineClick(Polyline polyline);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
