/*
 * Shows terminal locations as tappable markers on a Baidu map, records per-terminal tracks, and
 * lets the user draw a measuring path by tapping. An incoming location goes through addMarker,
 * which moves or creates the marker for that address and, when the terminal is recording, appends
 * the point to its TrackOverlay in the inherited overlays map. While recording, map taps grow
 * trackPoints and rebuild the measuring line and dots. Tapping a marker sets selectedMarker and
 * fills the shared popup. Popup clicks, removeLocation and showTitle then all act on that selected
 * marker.
 */
package com.ctc.apps.map;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ctc.apps.data.MessageStore.Location;
import com.ctc.apps.data.Track;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.BitmapUtil;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.DensityUtil;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.csmsv2bluetooth.dd.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows terminal locations and tracks on a Baidu map. There is one marker per address, with the
 * address as its title. Each terminal's track lives in the inherited overlays map, keyed by the
 * parsed number. measureOverlays holds only the hand-drawn line and dots.
 */
public class TrackMapView extends TrackNavigator implements BaiduMap.OnMapLoadedCallback {

	private MapView mapView;
	private BaiduMap baiduMap;

	/**
	 * Shapes of the tapped measuring path; clearOverlays takes each one off the map and empties
	 * the list before a redraw.
	 */
	private ArrayList<Overlay> measureOverlays = new ArrayList<Overlay>();
	/**
	 * Only the newest polyline from drawPolyline is referenced, so removeNavigationLine removes
	 * just that one.
	 */
	private Overlay lineOverlay;
	/**
	 * Every marker this view added, searched linearly by title in findMarker.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Set by markerClickListener; popup clicks, showTitle and removeLocation use it, so they
	 * expect a marker to have been tapped first.
	 */
	private Marker selectedMarker;

	/**
	 * The popup is inflated once and reused for every InfoWindow; the text views below are
	 * refilled on each marker click.
	 */
	private View popView = null;
	private View popInfoView = null;

	private View popLeftView = null;
	private View popRightView = null;

	private TextView popNameView = null;
	private TextView popTimeView = null;
	private TextView popContentView = null;
	/**
	 * Pixel radii converted from 5 dp and 3 dp; the white inner dot drawn over the coloured outer
	 * dot leaves a coloured ring.
	 */
	private int outerRadius, innerRadius;

	public TrackMapView(MapView mapView) {
		super(mapView.getContext());
		this.mapView = mapView;
		this.baiduMap = mapView.getMap();

		// The popup has to exist before any listener fires, since markerClickListener writes into
		// its views.
		initPopView();
		baiduMap.setOnMarkerClickListener(markerClickListener);
		baiduMap.setOnMapClickListener(mapClickListener);
		baiduMap.setOnPolylineClickListener(polylineClickListener);
		baiduMap.setOnMapLongClickListener(longClickListener);
		baiduMap.setOnMapLoadedCallback(this);

		outerRadius = DensityUtil.dpToPx(context, 5.0F);
		innerRadius = DensityUtil.dpToPx(context, 3.0F);

		// Turns on the my-location layer whose data onAzimuthChanged and isCenteredOnLocation
		// read; both handle that data being null.
		baiduMap.setMyLocationEnabled(true);
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));
	}

	@Override
	public void removeLastPoint() {
		// Drops the newest tapped point and rebuilds the whole measuring drawing, because the line
		// and dots are never edited in place.
		if (trackPoints.size() > 0) {
			trackPoints.remove(trackPoints.size() - 1);
		} else {
			trackPoints.clear();
		}
		// Old shapes go first, then the line and dots are added back into measureOverlays;
		// reversing this would delete the new shapes.
		clearOverlays();
		drawTrackLine();
		redrawDots();
		// The listener is told after every change to the path, not only after a full clear.
		if (clearListener != null) {
			clearListener.onCleared();
		}
	}

	private void drawTrackLine() {
		// A line needs two points; with a single point only its dots are drawn.
		if (trackPoints.size() > 1) {
			PolylineOptions polylineOption = new PolylineOptions()
					.width(3)
					.color(0x88000000)
					.points(getPathPoints());
			measureOverlays.add(baiduMap.addOverlay(polylineOption));
		}
	}

	private List<LatLng> toLatLngs(List<GeoPoint> points) {
		ArrayList<LatLng> list = new ArrayList<LatLng>();
		for (GeoPoint point : points) {
			// Each GPS coordinate is converted to the map's coordinate system before drawing.
			list.add(CoordinateUtil.convertFromGps(new LatLng(point.latitude,
					point.longitude)));
		}
		return list;
	}

	/**
	 * Unlike toLatLngs, no conversion is applied; the points added in onMapClick come straight
	 * from the map's own LatLng.
	 */
	private List<LatLng> getPathPoints() {
		ArrayList<LatLng> list = new ArrayList<LatLng>();
		for (GeoPoint point : trackPoints) {
			list.add(new LatLng(point.latitude, point.longitude));
		}
		return list;
	}

	private void redrawDots() {
		// For example, with three points index 0 is green, 1 red and 2 blue; with one point index
		// 0 is also the last, so it ends blue.
		int end = trackPoints.size();
		for (int i = 0; i < end; i++) {
			GeoPoint gp = trackPoints.get(i);
			// start point green, middle points red, last point blue
			int color = 0xff458b00;
			if (i > 0 && i < end - 1) {
				color = 0xffcd2626;
			}
			if (i == end - 1) {
				color = 0xff2490ff;
			}
			drawDot(gp, outerRadius, color);
			drawDot(gp, innerRadius, Color.WHITE);
		}
	}

	/**
	 * Goes through the same listener as a tap, so it also sets selectedMarker and opens the popup.
	 */
	public void selectMarker(Marker marker) {
		if (markerClickListener != null) {
			markerClickListener.onMarkerClick(marker);
		}
	}

	private void initPopView() {
		if (popView == null) {

			popView = View.inflate(context, R.layout.location_popup_view,
					null);

			popInfoView = popView.findViewById(R.id.popinfo);
			popLeftView = popView.findViewById(R.id.popleft);
			popRightView = popView.findViewById(R.id.popright);
			popContentView = (TextView) popView.findViewById(R.id.popcontent);
			popNameView = (TextView) popView.findViewById(R.id.pop_info_name);
			popTimeView = (TextView) popView.findViewById(R.id.pop_info_time);

		}
	}

	/**
	 * When the address is a valid number with recording on, the point is first appended to that
	 * terminal's track. Then, if move is set and a marker with that address exists, that marker is
	 * moved; otherwise a new marker is added even if one already exists, and the newest marker is
	 * selected when select is true.
	 */
	@Override
	public void addMarker(Location location, int icon, boolean select,
			boolean move) {
		Marker marker = findMarker(location.address);
		if (ContactsHelper.isValidNumber(location.address)
				&& isTrackRecording(location.address)) {
			addPoint(location);
		}
		{
			if (move && marker != null) {
				updateMarker(marker, location, select);
			} else {
				addMarker(location, icon);
				if (select) {
					selectMarker(markers.get(markers.size() - 1));
				}
			}
		}
	}

	/**
	 * Returns the first marker whose title equals the number, or null; the number must not be
	 * null.
	 */
	private Marker findMarker(String number) {
		for (Marker marker : markers) {
			if (number.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Removed from both the local list and the map, so findMarker no longer returns it.
	 */
	private void removeMarker(Marker marker) {
		markers.remove(marker);
		marker.remove();
	}

	/**
	 * Starts a track only for a terminal that already has a marker. An existing overlay keeps its
	 * colour and loses its points; otherwise a new colour comes from BitmapUtil.nextColor and a
	 * new overlay is stored under the number. The marker icon is tinted to match, and the marker's
	 * stored location becomes the first track point.
	 */
	@Override
	void beginTrack(Track track) {
		int number = track.getTerminal();
		Marker marker = findMarker(String.valueOf(number));
		if (marker != null) {
			TrackOverlay overlay = (TrackOverlay) overlays.get(number);
			int color;
			if (overlay != null) {
				color = overlay.color;
				// Shapes already drawn stay for now; the addPoint below redraws, and that removes
				// them.
				overlay.clearRecords();
			} else {
				color = BitmapUtil.nextColor();
				overlay = new TrackOverlay(mapView, R.drawable.icon_gcoding,
						color);
				overlays.put(number, overlay);
			}
			overlay.track = track;
			tintMarkerIcon(marker, color);
			addPoint(getRecordOf(marker));
		}
	}

	// reads the bitmap held by the descriptor's private field "a"
	private Bitmap extractBitmap(BitmapDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		try {
			Field field = descriptor.getClass().getDeclaredField("a");
			field.setAccessible(true);
			return (Bitmap) field.get(descriptor);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Swaps the marker's icon for a copy tinted to the track colour, only when a descriptor was
	 * produced.
	 */
	private void tintMarkerIcon(Marker marker, int color) {
		BitmapDescriptor descriptor = marker.getIcon();
		Bitmap bitmap = extractBitmap(descriptor);
		Bitmap tinted = BitmapUtil.tint(bitmap, color);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(tinted);
		if (icon != null) {
			marker.setIcon(icon);
		}
		bitmap.recycle();
		tinted.recycle();
	}

	/**
	 * Same tinting for a descriptor not yet on a marker, so addMarker can colour a new marker to
	 * match its track.
	 */
	private BitmapDescriptor tintIcon(BitmapDescriptor descriptor, int color) {
		Bitmap bitmap = extractBitmap(descriptor);
		Bitmap tinted = BitmapUtil.tint(bitmap, color);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(tinted);
		bitmap.recycle();
		tinted.recycle();
		return icon;
	}

	/**
	 * The address is parsed as the integer key, and parseInt throws NumberFormatException for a
	 * non-numeric one. On first use an overlay with the default colour is created, and the overlay
	 * redraws itself on each point.
	 */
	public void addPoint(Location location) {
		int number = Integer.parseInt(location.address);
		TrackOverlay overlay = (TrackOverlay) overlays.get(number);
		if (overlay == null) {
			overlay = new TrackOverlay(mapView, R.drawable.icon_gcoding);
			overlays.put(number, overlay);
		}
		overlay.addPoint(location);
	}

	/**
	 * The radius is cast to int, so fractional pixels are cut off; no GPS conversion is applied,
	 * matching the tapped path points.
	 */
	public void drawDot(GeoPoint gp, float radius, int color) {
		LatLng center = new LatLng(gp.latitude, gp.longitude);
		DotOptions dotOptions = new DotOptions().color(color)
				.radius((int) radius).center(center);
		// Kept in measureOverlays so clearOverlays can remove it.
		measureOverlays.add(baiduMap.addOverlay(dotOptions));
	}

	/**
	 * The Location is stored in the extra info under location_info for getRecordOf, and the
	 * address becomes the title so findMarker can match it. If the terminal is recording and
	 * already has an overlay, the icon is tinted to that overlay's colour.
	 */
	public void addMarker(Location location, int icon) {
		LatLng latLng = CoordinateUtil.convertFromGps(new LatLng(location.lat,
				location.lng));
		Bundle bundle = new Bundle();
		bundle.putSerializable("location_info", location);
		MarkerOptions markerOptions = new MarkerOptions();
		BitmapDescriptor descriptor = BitmapDescriptorFactory
				.fromResource(icon);
		if (overlays != null && isTrackRecording(location.address)) {
			OverlayView overlay = overlays.get(Integer
					.parseInt(location.address));
			if (overlay != null) {
				descriptor = tintIcon(descriptor, overlay.color);
			}
		}
		markerOptions.icon(descriptor).position(latLng).extraInfo(bundle)
				.title(location.address);
		Marker marker = (Marker) baiduMap.addOverlay(markerOptions);
		markers.add(marker);
	}

	/**
	 * Moves the marker and replaces its stored Location so the next popup shows the new data; the
	 * title is left unchanged.
	 */
	private void updateMarker(Marker marker, Location location, boolean select) {
		LatLng latLng = CoordinateUtil.convertFromGps(new LatLng(location.lat,
				location.lng));

		marker.setPosition(latLng);

		Bundle bundle = new Bundle();
		bundle.putSerializable("location_info", location);
		marker.setExtraInfo(bundle);
		if (select) {
			selectMarker(marker);
		}
	}

	/**
	 * Gives the Location stored by addMarker or updateMarker, or null when the marker has no extra
	 * info.
	 */
	private Location getRecordOf(Marker marker) {
		Bundle bundle = marker.getExtraInfo();
		return bundle != null ? (Location) bundle.get("location_info") : null;
	}

	/**
	 * The overlay gets the track's whole location list and zooms to fit it. For a track that has
	 * not ended, the last location is then taken off the list and shown as a marker, with move
	 * false, so a new marker is always added.
	 */
	@Override
	public void drawTrack(Track track) {
		int number = track.getTerminal();
		TrackOverlay overlay = (TrackOverlay) overlays.get(number);
		if (overlay == null) {
			overlay = new TrackOverlay(mapView, R.drawable.icon_gcoding);
			overlays.put(number, overlay);
		}
		overlay.track = track;
		overlay.setRecords(track.getLocations());
		if (!track.isEnds()) {
			ArrayList<Location> locations = track.getLocations();
			Location lastLocation = locations.remove(locations.size() - 1);
			addMarker(lastLocation, R.drawable.icon_gcoding, false, false);
		}

	}

	@Override
	public void moveTo(GeoPoint gp, boolean animation) {
		// The point is GPS-based, so it is converted before the map is centred on it.
		LatLng ll = CoordinateUtil.convertFromGps(new LatLng(gp.latitude, gp.longitude));
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(ll);
		if (animation) {
			baiduMap.animateMapStatus(update);
		} else {
			baiduMap.setMapStatus(update);
		}
	}

	@Override
	public void setZoom(float zoom, boolean animation) {
		if (animation) {
			baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
		} else {
			baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
		}
	}

	/**
	 * Distance in metres from DistanceUtil, taken on the raw coordinates without conversion.
	 */
	@Override
	public double computeDistance(GeoPoint gp1, GeoPoint gp2) {
		return DistanceUtil.getDistance(new LatLng(gp1.latitude, gp1.longitude),
				new LatLng(gp2.latitude, gp2.longitude));
	}

	/**
	 * Registered in the constructor; forwards to the ready listener only if one is set.
	 */
	@Override
	public void onMapLoaded() {
		if (mapReadyListener != null) {
			mapReadyListener.onMapReady();
		}
	}

	@Override
	void clearOverlays() {
		for (Overlay overlay : measureOverlays) {
			overlay.remove();
		}
		measureOverlays.removeAll(measureOverlays);
	}

	@Override
	public void setMapType(int mapType) {
		// 1 selects the normal map and 2 satellite; any other value leaves the map type as it is.
		switch (mapType) {
		case 1:
			baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
			break;
		case 2:
			baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps the view's centre pixel back to a coordinate and compares it with the my-location data;
	 * it returns false until a projection exists. Adding 0.5 before truncating rounds the centre,
	 * so a width of 1081 gives 540.5 + 0.5, that is 541.
	 */
	@Override
	public boolean isCenteredOnLocation() {
		MyLocationData locationData = baiduMap.getLocationData();
		Projection projection = baiduMap.getProjection();
		if (projection == null) {
			return false;
		} else {
			int midX = (int) (mapView.getWidth() / 2.0 + 0.5);
			int midY = (int) (mapView.getHeight() / 2.0 + 0.5);
			LatLng cl = projection.fromScreenLocation(new Point(midX, midY));
			return isSameLocation(cl, locationData);
		}
	}

	private boolean isSameLocation(LatLng cl, MyLocationData locationData) {
		if (cl == null || locationData == null) {
			return false;
		}
		// Latitude and longitude must each be within this many degrees.
		final double threshold = 0.00003;
		return (Math.abs(cl.latitude - locationData.latitude) <= threshold)
				&& (Math.abs(cl.longitude - locationData.longitude) <= threshold);
	}

	@Override
	public void onAzimuthChanged(float azimuth) {
		MyLocationData current = baiduMap.getLocationData();
		// Before the first fix there is no position to turn.
		if (current == null) {
			return;
		}
		// Rebuilds the location data with the new direction, keeping latitude, longitude and
		// speed.
		MyLocationData locationData = new MyLocationData.Builder()
				.latitude(current.latitude).longitude(current.longitude)
				.speed(current.speed).direction(azimuth).build();
		baiduMap.setMyLocationData(locationData);
	}

	/**
	 * The map view is resumed with locating here and paused with it in stopLocating.
	 */
	@Override
	public void startLocating() {
		super.startLocating();
		mapView.onResume();
	}

	@Override
	public void stopLocating() {
		super.stopLocating();
		mapView.onPause();
	}

	@Override
	public void destroy() {
		super.destroy();
		mapView.onDestroy();
	}

	@Override
	public void drawPolyline(List<GeoPoint> points, int color, int width) {
		// Fewer than two points draw nothing and leave lineOverlay as it was.
		if (points.size() > 1) {
			PolylineOptions polylineOption = new PolylineOptions().width(width)
					.color(color).points(toLatLngs(points));
			lineOverlay = baiduMap.addOverlay(polylineOption);
		}
	}

	/**
	 * Closes the popup and removes the terminal's track when the address is a number. It then
	 * removes selectedMarker, so the location is expected to belong to that marker.
	 */
	@Override
	protected void removeLocation(Location location) {
		baiduMap.hideInfoWindow();
		if (ContactsHelper.isValidNumber(location.address)) {
			removeTrack(Integer.parseInt(location.address));
		}
		removeMarker(selectedMarker);
		CtcService.cancelLocationNotification();
	}

	/**
	 * Takes the track's shapes off the map, empties its points and drops it from the map, so a
	 * later addPoint starts a new overlay with the default colour.
	 */
	private void removeTrack(int number) {
		if (overlays != null) {
			TrackOverlay overlay = (TrackOverlay) overlays.get(number);
			if (overlay != null) {
				overlay.removeOverlays();
				overlay.clearRecords();
				overlays.remove(number);
			}
		}

	}

	@Override
	protected void removeNavigationLine() {
		lineOverlay.remove();
	}

	@Override
	protected void showTitle(String title) {
		// The new title also changes what findMarker matches for this marker.
		selectedMarker.setTitle(title);
		popNameView.setText(title);
	}

	private BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {

		@Override
		public boolean onMapPoiClick(MapPoi poi) {
			// A tap on a point of interest is handled like a plain map tap at its position.
			onMapClick(poi.getPosition());
			return false;
		}

		@Override
		public void onMapClick(LatLng latlng) {
			// A tap adds a path point only while recording, but every tap closes the popup.
			if (getRecording()) {
				trackPoints.add(new GeoPoint(latlng.longitude, latlng.latitude));
				clearOverlays();
				drawTrackLine();
				redrawDots();
				if (clearListener != null) {
					clearListener.onCleared();
				}
			}
			baiduMap.hideInfoWindow();
		}
	};
	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(final Marker marker) {
			// Set before the null check, so a marker without a Location still becomes the selected
			// one.
			selectedMarker = marker;
			Location location = getRecordOf(marker);
			if (location == null) {
				return true;
			}
			String name = location.name;
			// Except for type 3, the name is looked up from contacts by address and written back
			// into the stored Location.
			if (location.type != 3) {
				name = ContactsHelper.getInstance(context).lookupName(
						location.address);
				location.name = name;
			}
			popNameView.setText(name);
			popTimeView.setText(location.date);
			// Content is hidden for type 6 or when it is empty.
			if (location.type == 6
					|| TextUtils.isEmpty(location.content)) {
				popContentView.setVisibility(View.GONE);
			} else {
				popContentView.setVisibility(View.VISIBLE);
				popContentView.setText(location.content);
			}
			// Both the info area and the right area open the track menu for the selected marker.
			popInfoView.setOnClickListener(popClickListener);
			popRightView.setOnClickListener(popClickListener);
			InfoWindow infoWindow = new InfoWindow(popView,
					selectedMarker.getPosition(), 0);
			baiduMap.showInfoWindow(infoWindow);
			return true;
		}

	};

	private BaiduMap.OnPolylineClickListener polylineClickListener = new BaiduMap.OnPolylineClickListener() {

		@Override
		public boolean onPolylineClick(Polyline line) {
			// Only polylines that carry a Track under the track key react, as TrackOverlay builds
			// them. The dialog shows the date, the point count and whether the track has ended,
			// and offers removal only for ended tracks; other lines return false.
			Bundle bundle = line.getExtraInfo();
			if (bundle != null) {
				Track track = (Track) bundle.getSerializable("track");
				if (track != null) {
					int count = line.getPoints().size();
					String msg = DateUtil.formatDate("yyyy-MM-dd HH:mm:ss",
							track.getDatetime())
							+ "\n"
							+ count
							+ "个位置点\n"
							+ (track.isEnds() ? "已结束" : "记录中");
					DialogBuilder dlg = new DialogBuilder(context);
					dlg.setTitle(track.getTerminal() + " 的轨迹").setMessage(msg);
					if (track.isEnds()) {
						dlg.setPositiveButtonText("移除轨迹",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										removeTrack(track.getTerminal());
									}
								});
					}
					dlg.show();
					return true;
				}
			}
			return false;
		}
	};

	private View.OnClickListener popClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Location location = getRecordOf(selectedMarker);
			showTrackMenu(location);
		}
	};
	private BaiduMap.OnMapLongClickListener longClickListener = new BaiduMap.OnMapLongClickListener() {

		@Override
		public void onMapLongClick(LatLng point) {
			new DialogBuilder(context)
					.setTitle(R.string.attention)
					.setMessage("是否清除地图上所有标记？")
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									clearAll();
								}

							}).setNegativeButton(R.string.no, null).show();
		}
	};

	/**
	 * The map clear removes every shape, including track overlays, so the local lists and the
	 * track map are emptied to match.
	 */
	private void clearAll() {
		baiduMap.clear();
		measureOverlays.clear();
		markers.clear();
		overlays.clear();
	}
}
