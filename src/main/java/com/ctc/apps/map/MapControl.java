package com.ctc.apps.map;

import com.ctc.apps.message.GeoPoint;

/**
 * 地图公共接口
 */
public interface MapControl {

	/**
	 * TrackMapView calls onMapReady once the map has finished loading.
	 */
	public interface MapReadyListener {
		public void onMapReady();
	}

	/**
	 * 设置地图级
	 * 
	 * @param zoom
	 *            级
	 * @param animated
	 *            true为使用动画，false为无动画
	 */
	public void setZoom(float zoom, boolean animated);
	
	/**
	 * TrackMapView accepts 1 for normal and 2 for satellite.
	 */
	public void setMapType(int mapType);


	/**
	 * 指定地图中心位置的坐标
	 * 
	 * @param gp
	 *            地图坐标
	 * @param animated
	 *            true为使用动画，false为无动画
	 */
	public void moveTo(GeoPoint gp, boolean animated);

}
