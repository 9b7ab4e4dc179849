/*
 * Receives position fixes from the terminal, stores their raw values in the app's shared location
 * data, converts the coordinates in place to Baidu form, hands the point to the app and then to an
 * optional listener. Requests and stops both send index 0 over the service's bluetooth link.
 */
package com.ctc.apps.util;

import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.MyApplication;

/**
 * 封装一个百度定位的修饰类。
 */
public class LocationReporter {
    public static final String TAG = "com.ctc.apps.g.b";
    public GeoPoint locationInfo = new GeoPoint();
    private int intervalMs = 1200;
    private MyApplication.LocationCallback listener;

    /**
     * 设置多久更新一次位置信息。
     */
    public void stopUpdates() {
        // Sends the same sendIndex(0) command as requestLocation.
        CtcService.instance.bluetoothLink.sendIndex(0);
    }


    /**
     * Asks the terminal for a Beidou fix; the answer comes back through onLocationChanged.
     */
    public void requestLocation() {
        CtcService.instance.bluetoothLink.sendIndex(0);
    }

    public void setListener(MyApplication.LocationCallback listener) {
        this.listener = listener;
    }

    /**
     * 百度地图接口回调函数
     */
    public void onLocationChanged(GeoPoint location) {
        // Raw values are copied before conversion, so locationData keeps GPS coordinates while the
        // GeoPoint passed on holds converted ones.
        CtcService.app.locationData.latitude = location.latitude;
        CtcService.app.locationData.longitude = location.longitude;
        CtcService.app.locationData.altitude = location.altitude;
        CtcService.app.locationData.speed = location.speed;
        CtcService.app.locationData.direction = location.direction;
        CtcService.app.locationData.time = location.time;

        LatLng ll = CoordinateUtil.convertFromGps(new LatLng(location.latitude, location.longitude));
        // The caller's GeoPoint object itself is changed, so the caller sees Baidu coordinates
        // after this call.
        location.longitude = ll.longitude;
        location.latitude = ll.latitude;
        CtcService.app.updateLocation(location);
        System.out.println("BDLocaiton:" + location.latitude + "," + location.longitude);

        // The listener is optional and runs last, after the app has the converted point.
        if (listener != null)
            listener.onLocation(location);
    }
}
