/*
 * Turns one terminal's list of Location points into map shapes and keeps them current.
 * buildOptions converts the points and builds the options, and redraw first removes the shapes it
 * added before and then adds the new ones. addPoint and setRecords each trigger this full rebuild,
 * and setRecords then moves the camera to fit.
 */
package com.ctc.apps.map;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Dot;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.ctc.apps.data.MessageStore.Location;
import com.ctc.apps.util.CoordinateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one terminal's track as a polyline in its colour, plus start and end dots.
 * Keeps every overlay it adds so it can remove them later.
 */
public class TrackOverlay extends OverlayView<MapView> {
	private BaiduMap baiduMap = null;
	private List<OverlayOptions> overlayOptions = null;
	private List<Overlay> overlays = null;

	public TrackOverlay(MapView mapView, int iconId) {
		super(mapView, iconId);
		init();
	}
	public TrackOverlay(MapView mapView, int iconId, int color) {
		super(mapView, iconId, color);
		init();
	}

	/**
	 * Takes the BaiduMap from the view held by the base class, so both constructors share the same
	 * setup.
	 */
	private void init() {
		baiduMap = view.getMap();
		if (overlayOptions == null) {
			overlayOptions = new ArrayList<OverlayOptions>();
		}
		if (overlays == null) {
			overlays = new ArrayList<Overlay>();
		}
	}

	/**
	 * Returns null when no points were ever set. Each point is converted from GPS, and a polyline
	 * is made only for two or more points; it carries the Track in its extra info for
	 * TrackMapView's click listener. With one point only the start dot is made, since index 0 is
	 * checked first.
	 */
	private List<OverlayOptions> buildOptions() {
		if (points == null) {
			return null;
		}
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		ArrayList<LatLng> pathPoints = new ArrayList<LatLng>();
		for (Location r : points) {
			pathPoints.add(CoordinateUtil.convertFromGps(new LatLng(r.lat, r.lng)));
		}
		if (pathPoints.size() > 1) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("track", track);
			list.add(new PolylineOptions().width(5).color(color)
					.points(pathPoints).extraInfo(bundle));
		}
		// mark the first and the last point of the track
		for (int i = 0; i < pathPoints.size(); i++) {
			LatLng point = pathPoints.get(i);
			if (i == 0) {
				list.add(new DotOptions().center(point).color(0xff388e3c)
						.radius(dotRadius));
			} else if (i == pathPoints.size() - 1) {
				list.add(new DotOptions().center(point).color(0xffd32f2f)
						.radius(dotRadius));
			}
		}
		return list;
	}

	@Override
	public void addPoint(Location record) {
		if (points == null) {
			points = new ArrayList<Location>();
		}
		points.add(record);
		redraw();
	}

	/**
	 * After drawing, zoomToFit moves the camera to fit the track.
	 */
	public void setRecords(ArrayList<Location> records) {
		points = records;
		redraw();
		zoomToFit();
	}

	@Override
	void redraw() {
		if (baiduMap == null) {
			return;
		}
		// removeOverlays empties overlayOptions, so after this only the freshly built options are
		// added to the map.
		removeOverlays();
		List<OverlayOptions> list = buildOptions();
		if (list != null) {
			overlayOptions.addAll(list);
		}
		for (OverlayOptions opt : overlayOptions) {
			overlays.add(baiduMap.addOverlay(opt));
		}
	}

	@Override
	void removeOverlays() {
		if (baiduMap == null) {
			return;
		}
		for (Overlay o : overlays) {
			o.remove();
		}
		overlayOptions.clear();
		overlays.clear();
	}

	@Override
	void zoomToFit() {
		if (baiduMap == null) {
			return;
		}
		if (overlays.size() > 0) {
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for (Overlay overlay : overlays) {
				if (overlay instanceof Polyline) {
					List<LatLng> points = ((Polyline) overlay).getPoints();
					for (LatLng latLng : points) {
						boundsBuilder.include(latLng);
					}
				}else if(overlay instanceof Dot){
					Dot d = (Dot)overlay;
					boundsBuilder.include(d.getCenter());
				}
			}
			LatLngBounds bounds = boundsBuilder.build();
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds),2000);
		}
	}

	/**
	 * Only empties the points. Shapes already drawn stay until removeOverlays.
	 */
	public void clearRecords() {
		points.clear();
	}
}
