/*
 * Robolectric tests drive a TrackMapView built over a fresh MapView, with a MessageStore on the
 * same activity. They reach the map's private listeners and overlay list by reflection, so a tap
 * or marker click runs the same callbacks the controller registered. The helpers chain a marker
 * click into its popup, and the popup into a list dialog item. They also find the polyline that
 * belongs to a terminal's track by the object stored in its extra info. The tests cover measured
 * track length, a separate colour per track, the end of a discarded track, compass heading and
 * overlay clearing.
 */
package com.ctc.apps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.util.DefaultMapClickListener;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The map controller as the map tab builds it over a map view.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMapViewTest {
	/**
	 * Rebuilt in setUp for every test, together with the map it draws on and the store that
	 * positions are written to.
	 */
	private TrackMapView navigator;
	private BaiduMap map;
	private MessageStore store;

	@Before
	public void setUp() {
		// Host.prepare runs before any activity or view is built.
		Host.prepare();
		AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		MapView view = new MapView(screen);
		// The map is kept so that tests can read its private listener fields and its overlay list.
		map = view.getMap();
		navigator = new TrackMapView(view);
		store = new MessageStore(screen);
	}

	@Test
	public void measuredLengthSumsTheTappedSegments() {
		// The listener is taken from the map itself, so this tap goes through whatever
		// TrackMapView registered. A tap before setRecording(true) must leave the length at 0.
		BaiduMap.OnMapClickListener tap = ReflectionHelpers.getField(map, "mapClickListener");
		tap.onMapClick(new LatLng(39.90, 116.40));
		assertEquals(0, navigator.computeTotalLength(), 0);
		navigator.setRecording(true);
		tap.onMapClick(new LatLng(39.90, 116.40));
		// One recorded point has no segment yet, so the length is still exactly 0.
		assertEquals(0, navigator.computeTotalLength(), 0);
		tap.onMapClick(new LatLng(39.91, 116.40));
		tap.onMapClick(new LatLng(39.91, 116.41));
		// GeoPoint takes longitude first and LatLng takes latitude first; for example,
		// LatLng(39.90, 116.40) is GeoPoint(116.40, 39.90). The expected total has one distance
		// for each pair of consecutive taps: a to b plus b to c.
		GeoPoint a = new GeoPoint(116.40, 39.90), b = new GeoPoint(116.40, 39.91), c = new GeoPoint(116.41, 39.91);
		assertEquals(navigator.computeDistance(a, b) + navigator.computeDistance(b, c), navigator.computeTotalLength(), 1e-6);
		// There are four removals for three points, so the last call runs on an empty track. The
		// test expects no failure and a length of 0.
		for (int i = 0; i < 4; i++) {
			navigator.removeLastPoint();
		}
		assertEquals(0, navigator.computeTotalLength(), 0);
	}

	@Test
	public void eachTrackKeepsItsOwnColourAndEndsWhenDiscarded() {
		// Two terminals each get a marker and start recording through menu item 0.
		record(212887, 116.40, 39.90);
		record(212886, 116.50, 39.80);
		// A second position for each terminal extends its track, so colour can find a line for it.
		navigator.addMarker(position(212887, 116.41, 39.91), R.drawable.icon_gcoding, false, true);
		navigator.addMarker(position(212886, 116.51, 39.81), R.drawable.icon_gcoding, false, true);
		int first = colour(212887), second = colour(212886);
		assertNotEquals(first, second);

		// Item 0 on a terminal that is already recording brings up a dialog. Its negative button
		// is expected to close the open track and mark the overlay's track as ended.
		menu(212887, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(store.hasOpenTrack(212887));
		assertEquals(1, store.getAllTracks().size());
		assertTrue(((TrackOverlay) navigator.overlays.get(212887)).track.isEnds());

		// Item 0 on the ended track opens a new track for the same terminal, and that track keeps
		// the first colour.
		menu(212887, 0);
		assertTrue(store.hasOpenTrack(212887));
		navigator.addMarker(position(212887, 116.42, 39.92), R.drawable.icon_gcoding, false, true);
		assertEquals(first, colour(212887));
	}

	@Test
	public void compassTurnsTheOwnPositionOnceThereIsOne() {
		// A heading that arrives before any own position is dropped, and the location data stays
		// null.
		navigator.onAzimuthChanged(30f);
		assertNull(map.getLocationData());
		map.setMyLocationData(new MyLocationData.Builder().latitude(39.90).longitude(116.40).build());
		// Once a position exists, the heading replaces only the direction; the latitude stays at
		// 39.90.
		navigator.onAzimuthChanged(45f);
		assertEquals(45f, map.getLocationData().direction, 0);
		assertEquals(39.90, map.getLocationData().latitude, 0);
	}

	@Test
	public void overlayManagerRemovesItsOverlays() {
		DefaultMapClickListener manager = new DefaultMapClickListener(map);
		Overlay dot = map.addOverlay(new DotOptions().center(new LatLng(39.90, 116.40)));
		// The manager's private list is filled by hand, so clearOverlays has exactly one overlay
		// of its own to remove from the map.
		ReflectionHelpers.<List<Overlay>>getField(manager, "overlays").add(dot);
		manager.clearOverlays();
		assertFalse(((List<?>) ReflectionHelpers.getField(map, "overlays")).contains(dot));
	}

	private MessageStore.Location position(int address, double lng, double lat) {
		// Fixed timestamps and type 2 are used. The id returned by insertLocation is set on the
		// object, so the marker refers to a stored row.
		MessageStore.Location location = new MessageStore.Location(String.valueOf(address), "", 2,
				"2024-05-01 10:00:00", lng, lat, "", "2024-05-01 10:00:00");
		location.id = store.insertLocation(location);
		return location;
	}

	/** A terminal's position shown as a marker, then "record track" from its menu. */
	private void record(int address, double lng, double lat) {
		navigator.addMarker(position(address, lng, lat), R.drawable.icon_gcoding, false, false);
		menu(address, 0);
	}

	/** Taps the terminal's marker, then its popup, then the menu item. */
	private void menu(int address, int item) {
		// Every marker whose title equals the address string is clicked. The info window's private
		// view then holds that terminal's popup.
		BaiduMap.OnMarkerClickListener tap = ReflectionHelpers.getField(map, "markerClickListener");
		for (Object o : (List<?>) ReflectionHelpers.getField(map, "overlays")) {
			if (o instanceof Marker && String.valueOf(address).equals(((Marker) o).getTitle())) {
				tap.onMarkerClick((Marker) o);
			}
		}
		View popup = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "infoWindow"), "view");
		// The popup click opens an AlertDialog list. Clicking the item and then idling the main
		// looper lets any posted work finish before the caller asserts.
		popup.findViewById(R.id.popinfo).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
		ShadowLooper.idleMainLooper();
	}

	private int colour(int address) {
		TrackOverlay overlay = (TrackOverlay) navigator.overlays.get(address);
		for (Object o : (List<?>) ReflectionHelpers.getField(map, "overlays")) {
			// The line is matched by identity (==) of the serialized "track" extra against the
			// overlay's own track object. The colour comes from the private field, and an
			// AssertionError is thrown when no line matches.
			if (o instanceof Polyline && ((Polyline) o).getExtraInfo().getSerializable("track") == overlay.track) {
				return ReflectionHelpers.getField(o, "color");
			}
		}
		throw new AssertionError("no line for " + address);
	}
}
