/*
 * Manages overlays on a Baidu map view. While drawing is on, each map tap appends a point, then
 * the track polyline and colored dots are erased and redrawn from the full point list, and a
 * PointListener is notified. Tapping a marker fills one shared popup from the Location stored in
 * the marker's extras and shows it as an info window; its buttons offer navigation or removal, and
 * its body renames pinned points. Pins from addPin are kept apart, so clearOverlays wipes only the
 * drawn track, dots and navigation lines.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.BytesEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MapOverlayController {
	/**
	 * Tapped positions in tap order; each tap redraws the whole list.
	 */
	private ArrayList<LatLng> points;
	/**
	 * Every overlay that clearOverlays removes: the track polyline, the point dots and the
	 * navigation lines.
	 */
	private ArrayList<Overlay> overlays;
	/**
	 * Markers from addPin, held separately so clearOverlays leaves them on the map.
	 */
	private ArrayList<Overlay> pinOverlays;
	private boolean drawing;
	/**
	 * Marker whose popup is open; the popup's click handlers read it when clicked, so they act on
	 * the most recently tapped marker.
	 */
	private Marker selectedMarker;
	private BaiduMap baiduMap;
	private MapView mapView;
	/**
	 * One popup view is inflated once and reused for every marker; its child views are cached
	 * below, and their listeners are replaced on each marker click.
	 */
	private View popupView = null;
	private View popupInfo = null;
	private View leftButton = null;
	private View rightButton = null;
	private TextView nameText = null;
	private TextView timeText = null;
	private TextView contentText = null;
	private Context context;

	public interface PointListener {
		public void onPointAdded();
	}

	private PointListener listener;

	/**
	 * Keyed by the integer form of a location's address; the remove button on a track marker
	 * clears that entry's overlays and drops it.
	 */
	private SparseArray<DefaultMapClickListener> trackers;

	/**
	 * Registers both click listeners and converts the 5 dp and 3 dp dot radii to pixels, for
	 * example 10 and 6 px at density 2.
	 */
	public MapOverlayController(MapView mapView) {
		this.mapView = mapView;
		this.baiduMap = mapView.getMap();
		this.context = mapView.getContext();
		points = new ArrayList<LatLng>();
		overlays = new ArrayList<Overlay>();
		pinOverlays = new ArrayList<Overlay>();
		initPopup();
		baiduMap.setOnMarkerClickListener(markerClickListener);
		baiduMap.setOnMapClickListener(mapClickListener);

		bigRadius = DensityUtil.dpToPx(context, 5.0f);
		smallRadius = DensityUtil.dpToPx(context, 3.0f);
	}

	/**
	 * A tapped POI is forwarded as a plain map tap at its position, so labelled places can be
	 * added to the track too.
	 */
	private BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {
		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			onMapClick(mapPoi.getPosition());
			return false;
		}

		@Override
		public void onMapClick(LatLng latLng) {
			if (drawing) {
				points.add(latLng);
				// Clearing before redrawing keeps a single copy of the line and dots; without it
				// every tap would stack another full set.
				clearOverlays();
				drawTrack();
				drawPoints();
				if (listener != null) {
					listener.onPointAdded();
				}
			}
			// Any map tap closes an open popup, whether or not drawing is on.
			baiduMap.hideInfoWindow();
		}
	};

	private BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Every path returns true, consuming the click; markers without a location bundle get
			// no popup.
			selectedMarker = marker;
			final Bundle bundle = selectedMarker.getExtraInfo();
			if (bundle == null) return true;
			final MessageStore.Location location = (MessageStore.Location) bundle.get("location_info");
			if (location == null) return true;
			String name = location.name;
			// only pinned locations (type 3) keep their own name; others show the sender's name
			if (location.type != 3) {
				name = ContactsHelper.getInstance(context).lookupName(location.address);
				// The looked-up name is written back into the Location, so later reads see the
				// contact name.
				location.name = name;
			}
			nameText.setText(name);
			timeText.setText(location.date);
			// Type 6 locations and locations with empty content hide the content line.
			if (location.type == 6 || TextUtils.isEmpty(location.content)) {
				contentText.setVisibility(View.GONE);
			} else {
				contentText.setVisibility(View.VISIBLE);
				contentText.setText(location.content);
			}
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showNavigationDialog(location);
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					baiduMap.hideInfoWindow();
					// Track markers are removed by clearing their tracker's overlays; any other
					// marker removes only itself.
					if (bundle.getBoolean("is_track_marker") && trackers != null) {
						int address = Integer.parseInt(location.address);
						DefaultMapClickListener tracker = trackers.get(address);
						if (tracker != null) {
							tracker.clearOverlays();
							trackers.remove(address);
						}
					} else {
						selectedMarker.remove();
					}
					CtcService.cancelLocationNotification();
				}
			});
			popupInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the location from selectedMarker at click time; only type 3 points
					// open the rename dialog.
					MessageStore.Location location = (MessageStore.Location) selectedMarker.getExtraInfo().get("location_info");
					if (location != null && location.type == 3) {
						renamePoint();
					}
				}
			});
			// A zero y-offset anchors the popup at the marker's position.
			InfoWindow infoWindow = new InfoWindow(popupView, selectedMarker.getPosition(), 0);
			baiduMap.showInfoWindow(infoWindow);
			return true;
		}
	};

	public void clearOverlays() {
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		// Empties the list after each overlay is removed from the map, so a later clear does not
		// remove them again.
		overlays.removeAll(overlays);
	}

	private int bigRadius;
	private int smallRadius;

	/**
	 * Draws a 3 px polyline through the given points and registers it for clearOverlays; fewer
	 * than two points draw nothing.
	 */
	private void drawLine(int color, LatLng... points) {
		if (points == null || points.length < 2) return;
		List<LatLng> list = Arrays.asList(points);
		OverlayOptions options = new PolylineOptions()
				.width(3)
				.color(color)
				.points(list);
		overlays.add(baiduMap.addOverlay(options));
	}

	private void drawTrack() {
		// A single point has no segment, so only its dots are drawn.
		if (points.size() > 1) {
			OverlayOptions options = new PolylineOptions()
					.width(3)
					.color(0x88000000)
					.points(points);
			overlays.add(baiduMap.addOverlay(options));
		}
	}

	/**
	 * In the navigation menu, index 0 draws a straight line from the device position; any other
	 * index hands off to an external map app.
	 */
	private String[] navigationNames = new String[]{"直线导航", "奥维导航"};

	private void drawPoints() {
		// first, intermediate and last points get distinct colors
		for (int i = 0; i < points.size(); i++) {
			LatLng point = points.get(i);
			int color = 0xFF458B00;
			// With three points, index 0 is green, 1 red and 2 blue; with one point, index 0 is
			// also the last, so it is blue.
			if (i > 0 && i < points.size() - 1) {
				color = 0xFFCD2626;
			}
			if (i == points.size() - 1) {
				color = 0xFF2490FF;
			}
			// Each point is a colored dot with a smaller white dot centered on it, and the white
			// one is added after the colored one.
			OverlayOptions overlayBig = new DotOptions()
					.color(color)
					.radius(bigRadius)
					.center(point);
			OverlayOptions overlaySmall = new DotOptions()
					.color(Color.WHITE)
					.radius(smallRadius)
					.center(point);
			overlays.add(baiduMap.addOverlay(overlayBig));
			overlays.add(baiduMap.addOverlay(overlaySmall));
		}
	}

	private void initPopup() {
		// The null check keeps inflation to the first call.
		if (popupView == null) {
			popupView = View.inflate(context, R.layout.location_popup_view, null);
			popupInfo = popupView.findViewById(R.id.popinfo);
			leftButton = popupView.findViewById(R.id.popleft);
			rightButton = popupView.findViewById(R.id.popright);
			contentText = (TextView) popupView.findViewById(R.id.popcontent);
			nameText = (TextView) popupView.findViewById(R.id.pop_info_name);
			timeText = (TextView) popupView.findViewById(R.id.pop_info_time);
		}
	}

	private void renamePoint() {
		final MessageStore.Location location = (MessageStore.Location) selectedMarker.getExtraInfo().get("location_info");
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle("重命名");
		final EditText editText = new EditText(context);
		// Names are capped at 10 characters.
		editText.setFilters(new InputFilter[]{
				new InputFilter.LengthFilter(10)
		});
		editText.setText(location.name);
		// Places the cursor after the existing name.
		editText.setSelection(editText.getText().length());
		dialogBuilder.setView(editText);
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = editText.getText().toString();
				// Confirm stores the new name through MessageStore and updates both the marker
				// title and the popup text; an empty name is accepted as is.
				location.name = name;
				MessageStore store = new MessageStore(context);
				store.updateLocation(location);
				selectedMarker.setTitle(name);
				nameText.setText(name);
			}
		});
		dialogBuilder.show();
	}

	private void showNavigationDialog(final MessageStore.Location location) {
		// Converted once from GPS to map coordinates; both menu choices use this converted point.
		final LatLng latLng = CoordinateUtil.convertFromGps(new LatLng(location.lat, location.lng));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, navigationNames), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					navigateFromCurrent(latLng);
				} else {
					openMapSign(context, latLng, location.name, "从示例应用导入");
				}
			}
		});
		dialogBuilder.show();
	}

	private void navigateFromCurrent(LatLng to) {
		// Without a known device position nothing is drawn, and a toast asks the user to get a fix
		// first.
		if (!MyApplication.instance.hasLocation()) {
			ToastUtil.showToast(context, "当前设备没有定位信息，请先定位");
			return;
		}
		LatLng current = new LatLng(MyApplication.instance.lastLocation.getLatitude(),
				MyApplication.instance.lastLocation.getLongitude());
		// The red line joins the last known position to the target and is removed by the next
		// clearOverlays, such as the next tap in drawing mode.
		drawLine(Color.RED, current, to);
	}

	// opens the point in the Ovi map app through its URL scheme
	public static void openMapSign(Context context, LatLng latLng, String name, String comment) {
		// Locale.US keeps a dot as the decimal separator in %f, which prints six decimals, so a
		// latitude of 39.9 becomes 39.900000; name and comment bytes pass through BytesEncoder
		// before entering the query.
		String uri = String.format(Locale.US, "gpsov://gpsov.com/mapsign?lat=%f&lng=%f&r=1&level=18&img=1&name=%s&comment=%s", latLng.latitude, latLng.longitude, BytesEncoder.encode(name.getBytes()), BytesEncoder.encode(comment.getBytes()));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// resolveActivity returns null when no installed app handles the scheme; a dialog is then
		// shown instead of starting an activity that would throw ActivityNotFoundException.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
		} else {
			showMessage(context, "请确保已安装奥维互动地图app！");
		}
	}

	private static void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确定", null);
		builder.create().show();
	}

	/**
	 * Converts GPS to map coordinates before placing the marker; the marker gets no extra bundle,
	 * so tapping it shows no popup.
	 */
	public void addPin(double lat, double lng, int pinResource) {
		LatLng coord = CoordinateUtil.convertFromGps(new LatLng(lat, lng));
		MarkerOptions options = new MarkerOptions();
		BitmapDescriptor bitmap = BitmapDescriptorFactory
				.fromResource(pinResource);
		options.icon(bitmap).position(coord);
		Marker marker = (Marker) baiduMap.addOverlay(options);
		pinOverlays.add(marker);
	}

	/**
	 * Expects a GPS position and converts it, applying position and zoom in a single status
	 * update.
	 */
	public void moveCamera(LatLng position, float zoom) {
		MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLngZoom(CoordinateUtil.convertFromGps(position), zoom);
		baiduMap.setMapStatus(statusUpdate);
	}
}
