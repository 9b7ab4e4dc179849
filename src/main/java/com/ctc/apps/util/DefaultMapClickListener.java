package com.ctc.apps.util;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;

/**
 * 点击标注信息时的默认实现。
 */
public class DefaultMapClickListener extends OverlayManager {

    public DefaultMapClickListener(BaiduMap map) {
        super(map);
    }

    /**
     * 覆盖物被点击时的方法
     *
     * @param marker 被点击的Marker
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returns false, so marker clicks are reported as not handled.
        return false;
    }

    /**
     * 覆盖物被点击时的方法
     *
     * @param polyline 被点击的覆盖物
     * @return 如果被处理返回 true, 否则返回 false.
     */
    @Override
    public boolean onPolylineClick(Polyline polyline) {
        // Returns false, so polyline clicks are reported as not handled.
        return false;
    }
}
