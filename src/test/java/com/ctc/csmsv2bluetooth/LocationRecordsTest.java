/*
 * Exercises the map tab and the track, mark, received-location, SOS, offline-map, message-location
 * and compass screens against a MessageStore seeded directly. Map state is read by reflection on
 * the BaiduMap fields overlays, target, zoom and mapType, and on MKOfflineMap. A screen started
 * for a result is built from the intent its caller queued, and its result code and intent are
 * handed back with receiveResult, so the round trip runs without a real activity stack. setUp
 * marks the clause as agreed so MainActivity never launches it, and main stays null until openMap
 * builds it. Helpers tap list rows, popup windows, action modes and dialogs, and await polls for
 * screens that load their rows off the main thread.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.map.TrackNavigator;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The map tab's record screens, the offline map manager, a message's location and the compass.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationRecordsTest {
	/**
	 * Opened on the application context; the rows inserted through it are what the screens are
	 * expected to list, so it and the screens must reach the same data.
	 */
	private MessageStore store;
	/**
	 * Set only by openMap, so map(), overlays() and moreMenu() work only after openMap has run.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		Host.prepare();
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree_clause", true);
		store = new MessageStore(RuntimeEnvironment.getApplication());
	}

	@Test
	public void openTracksAtMapStartAndStoredTracksFromTheRecords() {
		// 212887's track is still open (ends false, two points) and 212886's is closed (three
		// points); only the open one is drawn when the map opens, giving one polyline of two
		// points and a marker titled with its terminal number.
		track(212887, 2000L, false, 116.40, 39.90, 116.41, 39.91);
		track(212886, 1000L, true, 116.50, 39.80, 116.51, 39.81, 116.52, 39.82);
		openMap();
		List<Polyline> lines = overlays(Polyline.class);
		assertEquals(1, lines.size());
		assertEquals(2, lines.get(0).getPoints().size());
		assertEquals("212887", overlays(Marker.class).get(0).getTitle());

		// The records screen is started for a result, so it is built from the queued request and
		// its result can be handed back to main.
		moreMenu(R.id.action_track_records);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		TrackRecordActivity records = Robolectric.buildActivity(TrackRecordActivity.class, request).setup().get();
		ListView list = records.findViewById(R.id.track_record_list);
		// Row 1 is 212886's three-point track, which has the older datetime of 1000 against 2000,
		// so the list puts the newer track first.
		assertEquals("共3个位置点", text(list, 1, R.id.tv_info));
		shadowOf(list).performItemClick(1);
		popupItem(records, 0);
		// Popup item 0 finishes the records screen with code 4; handing that result to main adds
		// the stored track as a second polyline of three points and centres the map on its middle
		// point, (39.81, 116.51) after GPS conversion.
		assertEquals(4, shadowOf(records).getResultCode());
		shadowOf(main).receiveResult(request, 4, shadowOf(records).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals(3, overlays(Polyline.class).get(1).getPoints().size());
		LatLng centre = CoordinateUtil.convertFromGps(new LatLng(39.81, 116.51));
		assertEquals(centre.latitude, ((LatLng) ReflectionHelpers.getField(map(), "target")).latitude, 1e-3);

		// A fresh records screen built without a request; deleting its first row must leave one
		// track both in the store and in the adapter.
		records = Robolectric.buildActivity(TrackRecordActivity.class).setup().get();
		deleteFirst(records.findViewById(R.id.track_record_list));
		assertEquals(1, store.getAllTracks().size());
		assertEquals(1, ((ListView) records.findViewById(R.id.track_record_list)).getAdapter().getCount());
	}

	@Test
	public void marksAreRenamedRemarkedAndDeleted() {
		// Two marks (type 3) an hour apart; the list loads asynchronously, hence the await below.
		store.insertLocation("212888", "营地", 3, "2024-05-01 10:00:00", 116.40, 39.90, "", "2024-05-01 10:00:00");
		store.insertLocation("212888", "山顶", 3, "2024-05-01 11:00:00", 116.41, 39.91, "", "2024-05-01 11:00:00");
		MarkRecordActivity marks = Robolectric.buildActivity(MarkRecordActivity.class).setup().get();
		ListView list = marks.findViewById(R.id.location_record_list);
		await(() -> list.getAdapter().getCount() == 2);
		// Row 0 holds the 11:00 mark, so the later mark is listed first.
		assertEquals("山顶", text(list, 0, R.id.name));
		// edit always opens row 0; its third argument picks the popup entry, 0 to rename and 1 to
		// edit the remark, so both changes land on the same mark.
		edit(marks, list, 0, "峰顶");
		edit(marks, list, 1, "有水源");
		await(() -> "备注:有水源".equals(text(list, 0, R.id.remark)));
		assertEquals("峰顶", text(list, 0, R.id.name));

		// Deleting row 0 removes the renamed mark, so the 10:00 one is all that the store still
		// holds for type 3 with no date filter.
		deleteFirst(list);
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("营地", store.getLocationsByTypeAndDates(3, null).get(0).name);
	}

	@Test
	public void receivedAndSosRecordsReturnALocationToTheMap() {
		// Two received points (type 2) from 212887 and one SOS point (type 4) from 212886; the SOS
		// screen must list only the type 4 row under its own title.
		store.insertLocation("212887", "", 2, "2024-05-01 10:00:00", 116.40, 39.90, "", "2024-05-01 10:00:05");
		store.insertLocation("212887", "", 2, "2024-05-01 10:05:00", 116.41, 39.91, "", "2024-05-01 10:05:05");
		store.insertLocation("212886", "", 4, "2024-05-01 10:06:00", 116.42, 39.92, "救命", "2024-05-01 10:06:05");
		openMap();
		moreMenu(R.id.action_sos_records);
		Intent sosRequest = shadowOf(main).getNextStartedActivityForResult().intent;
		ReceivedLocationRecordActivity sos = Robolectric.buildActivity(ReceivedLocationRecordActivity.class, sosRequest).setup().get();
		ListView sosList = sos.findViewById(R.id.location_record_list);
		await(() -> sosList.getAdapter().getCount() == 1);
		assertEquals("SOS记录", ((TextView) sos.findViewById(R.id.tv_title)).getText());

		// The received-location screen shows one row for 212887 although two points are stored,
		// while its detail screen lists both.
		moreMenu(R.id.action_report_location);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ReceivedLocationRecordActivity received = Robolectric.buildActivity(ReceivedLocationRecordActivity.class, request).setup().get();
		ListView list = received.findViewById(R.id.location_record_list);
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent detailRequest = shadowOf(received).getNextStartedActivityForResult().intent;
		LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class, detailRequest).setup().get();
		ListView details = detail.findViewById(R.id.listview);
		assertEquals(2, details.getAdapter().getCount());
		// Long-pressing detail row 0 and confirming deletes one of the two stored points.
		details.getOnItemLongClickListener().onItemLongClick(details, null, 0, 0);
		confirm();
		assertEquals(1, store.getLocationsByAddress("212887", 2).size());
		shadowOf(details).performItemClick(0);
		// Tapping the remaining row ends the detail screen with a result; handing that to the
		// received screen makes it finish as well, and its own result then goes to main.
		shadowOf(received).receiveResult(detailRequest, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertTrue(received.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(received).getResultCode(), shadowOf(received).getResultIntent());
		// Advances the main looper by 200 ms so the work posted by the returned result runs before
		// the overlays and target are read.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals("212887", overlays(Marker.class).get(0).getTitle());
		LatLng shown = CoordinateUtil.convertFromGps(new LatLng(39.91, 116.41));
		// The centre is the 10:05 point (39.91, 116.41), so the deleted row 0 was the 10:00 one.
		assertEquals(shown.latitude, ((LatLng) ReflectionHelpers.getField(map(), "target")).latitude, 1e-6);
	}

	@Test
	public void recordScreensReturnTheirResultCodes() {
		store.insertLocation("212888", "营地", 3, "2024-05-01 10:00:00", 116.40, 39.90, "", "2024-05-01 10:00:00");
		store.insertLocation("212887", "", 2, "2024-05-01 10:00:00", 116.41, 39.91, "", "2024-05-01 10:00:05");
		MarkRecordActivity marks = Robolectric.buildActivity(MarkRecordActivity.class).setup().get();
		ListView list = marks.findViewById(R.id.location_record_list);
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// Popup item 2 on a mark returns code 0 with the mark itself under the "location" extra.
		popupItem(marks, 2);
		assertEquals(0, shadowOf(marks).getResultCode());
		assertEquals("营地", ((MessageStore.Location) shadowOf(marks).getResultIntent().getSerializableExtra("location")).name);
		marks = Robolectric.buildActivity(MarkRecordActivity.class).setup().get();
		// The marking button returns code 1 instead.
		marks.findViewById(R.id.btn_marking).performClick();
		assertEquals(1, shadowOf(marks).getResultCode());

		// The detail screen is given the types and address directly; its marking button returns
		// code 1 with the one stored point of 212887 under "locations".
		LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class,
				new Intent(main(), LocationDetailActivity.class).putExtra("types", new int[] {2}).putExtra("address", "212887"))
				.setup().get();
		detail.findViewById(R.id.btn_marking).performClick();
		assertEquals(1, shadowOf(detail).getResultCode());
		assertEquals(1, ((ArrayList<?>) shadowOf(detail).getResultIntent().getSerializableExtra("locations")).size());

		HistoryCallLocationRecordActivity history = Robolectric.buildActivity(HistoryCallLocationRecordActivity.class).setup().get();
		// Leaving the history screen with back returns a cancelled result with no intent.
		history.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(history).getResultCode());
		assertNull(shadowOf(history).getResultIntent());
	}

	@Test
	public void recordListsChangeOnlyOnTheMainThread() {
		store.insertLocation("212888", "营地", 3, "2024-05-01 10:00:00", 116.40, 39.90, "", "2024-05-01 10:00:00");
		store.insertLocation("212887", "", 2, "2024-05-01 10:00:00", 116.41, 39.91, "", "2024-05-01 10:00:05");
		// Types 3, 2 and 7 give the mark, received and history screens one row each, as the await
		// in the loop expects.
		store.insertLocation("212886", "", 7, "2024-05-01 10:01:00", 116.42, 39.92, "", "2024-05-01 10:01:05");
		for (Class<? extends Activity> screen : Arrays.asList(MarkRecordActivity.class,
				ReceivedLocationRecordActivity.class, HistoryCallLocationRecordActivity.class)) {
			// buildActivity creates the instance without calling onCreate, so the private records
			// field can be swapped before setup starts any load.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen);
			MainThreadList records = new MainThreadList();
			ReflectionHelpers.setField(controller.get(), "records", records);
			ListView list = controller.setup().get().findViewById(R.id.location_record_list);
			await(() -> list.getAdapter().getCount() == 1);
			// The screen's simple name labels the failure so the loop shows which screen changed
			// its rows off the main thread.
			assertFalse(screen.getSimpleName(), records.changedElsewhere);
		}
	}

	/** The rows a list screen shows, noting whether they were ever changed away from the main thread. */
	private static class MainThreadList extends ArrayList<MessageStore.Location> {
		/**
		 * Set by clear or addAll when either runs on a thread other than the main looper's, and
		 * never reset once set; other ways of changing the list are not watched.
		 */
		boolean changedElsewhere;

		@Override
		public void clear() {
			changedElsewhere |= Looper.myLooper() != Looper.getMainLooper();
			super.clear();
		}

		@Override
		public boolean addAll(Collection<? extends MessageStore.Location> rows) {
			changedElsewhere |= Looper.myLooper() != Looper.getMainLooper();
			return super.addAll(rows);
		}
	}

	@Test
	public void removedOfflineCitiesCanBeDownloadedAgain() {
		OfflineMapManagerActivity offline = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup().get();
		ListView cities = offline.findViewById(R.id.city_listView);
		ListView downloading = offline.findViewById(R.id.downloading_listview);
		ListView downloaded = offline.findViewById(R.id.downloaded_listview);
		// 北京市 downloads, is removed from the downloaded list and is downloaded again.
		tapCity(cities, 1);
		// Six seconds of looper time lets the download run to the end, so the city moves to the
		// downloaded list.
		ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
		assertEquals("北京市", text(downloaded, 0, R.id.title));
		// Removing the downloaded city and tapping it again must queue it once more, giving one
		// downloading row, which is then deleted.
		downloaded.getChildAt(0).findViewById(R.id.remove).performClick();
		tapCity(cities, 1);
		assertEquals(1, downloading.getAdapter().getCount());
		downloading.getChildAt(0).findViewById(R.id.delete).performClick();
		// 广州市 is deleted while downloading, with its province collapsed, and is downloaded again.
		tapCity(cities, 3);
		tapCity(cities, 4);
		tapCity(cities, 3);
		downloading.getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals(0, downloading.getAdapter().getCount());
		// After the province is expanded again, tapping the same city must restart its download.
		tapCity(cities, 3);
		tapCity(cities, 4);
		assertEquals(1, downloading.getAdapter().getCount());
		assertEquals("广州市", text(downloading, 0, R.id.city_name));
	}

	/**
	 * Idles after each tap so the expansion or download start posted to the main looper is done
	 * before the next tap reads row positions.
	 */
	private static void tapCity(ListView cities, int row) {
		shadowOf(cities).performItemClick(row);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void closedOfflineManagerReleasesTheOfflineMap() {
		ActivityController<OfflineMapManagerActivity> screen = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup();
		// The screen's own engine, read from its private offlineMap field; after destroy,
		// MKOfflineMap's static maps list must no longer hold it.
		MKOfflineMap engine = ReflectionHelpers.getField(screen.get(), "offlineMap");
		screen.pause().stop().destroy();
		assertFalse(((List<?>) ReflectionHelpers.getStaticField(MKOfflineMap.class, "maps")).contains(engine));
	}

	@Test
	public void offlineMapsDownloadPauseResumeUpdateAndRemove() {
		// Storage write permission is granted first; opening the map then shows a tip dialog with
		// a checkbox, and its positive button starts the offline manager.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openMap();
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(tip.findViewById(R.id.checkbox_not_show) != null);
		tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		OfflineMapManagerActivity offline = Robolectric.buildActivity(OfflineMapManagerActivity.class,
				Host.nextStarted(main, OfflineMapManagerActivity.class)).setup().get();
		ListView cities = offline.findViewById(R.id.city_listView);
		shadowOf(cities).performItemClick(3);
		ShadowLooper.idleMainLooper();
		assertEquals("广州市", text(cities, 4, R.id.city_name));
		shadowOf(cities).performItemClick(4);
		ShadowLooper.idleMainLooper();
		// Choosing the city switches the pager to page 1, the page with the downloading list.
		assertEquals(1, ((ViewPager) offline.findViewById(R.id.viewpager)).getCurrentItem());
		ListView downloading = offline.findViewById(R.id.downloading_listview);
		// 1.6 s of looper time brings the download to 30%.
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		View row = downloading.getChildAt(0);
		assertEquals("30%", ((TextView) row.findViewById(R.id.ratio)).getText());
		// 北京市 waits behind 广州市 and downloads while 广州市 is paused, each in its own row.
		shadowOf(cities).performItemClick(1);
		ShadowLooper.idleMainLooper();
		row.findViewById(R.id.pause).performClick();
		ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
		row = downloading.getChildAt(0);
		assertEquals("已暂停", ((TextView) row.findViewById(R.id.status_download)).getText());
		assertEquals("30%", ((TextView) row.findViewById(R.id.ratio)).getText());
		assertEquals("20%", text(downloading, 1, R.id.ratio));
		// Beijing is deleted and the same pause button resumes the first city, which then
		// completes within five seconds.
		downloading.getChildAt(1).findViewById(R.id.delete).performClick();
		row.findViewById(R.id.pause).performClick();
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		ListView downloaded = offline.findViewById(R.id.downloaded_listview);
		assertEquals(0, downloading.getAdapter().getCount());
		assertEquals("广州市", text(downloaded, 0, R.id.title));

		// A newer package offers an update, which downloads the city again.
		MKOfflineMap.publishUpdate(201);
		offline = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup().get();
		downloaded = offline.findViewById(R.id.downloaded_listview);
		View update = downloaded.getChildAt(0).findViewById(R.id.update);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// A newly built manager sees the updated city back in the downloading list; deleting it
		// empties that list and leaves no update info.
		offline = Robolectric.buildActivity(OfflineMapManagerActivity.class).setup().get();
		assertEquals(1, ((ListView) offline.findViewById(R.id.downloading_listview)).getAdapter().getCount());
		((ListView) offline.findViewById(R.id.downloading_listview)).getChildAt(0).findViewById(R.id.delete).performClick();
		assertEquals(0, ((ListView) offline.findViewById(R.id.downloading_listview)).getAdapter().getCount());
		assertNull(new MKOfflineMap().getAllUpdateInfo());
	}

	@Test
	public void messageLocationIsShownOnItsOwnMap() {
		// Registers another app's activity for ACTION_VIEW on the gpsov scheme, so the show-in-app
		// menu item resolves to a target instead of finding none.
		ComponentName otherApp = new ComponentName("com.example.maps", "com.example.maps.Sign");
		IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
		link.addDataScheme("gpsov");
		link.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main().getPackageManager()).addActivityIfNotPresent(otherApp);
		try {
			shadowOf(main().getPackageManager()).addIntentFilterForActivity(otherApp, link);
		} catch (Exception e) {
			// addIntentFilterForActivity declares a checked exception, so it is rethrown unchecked
			// to fail the test.
			throw new IllegalStateException(e);
		}
		// As the conversation screen starts it for a message that carries a position.
		ShowLocationActivity show = Robolectric.buildActivity(ShowLocationActivity.class,
				new Intent(main(), ShowLocationActivity.class).putExtra("latitude", 39.9).putExtra("longitude", 116.4)
						.putExtra("name", "甲").putExtra("datetime", "2024-05-01 10:00:00")).setup().get();
		// The screen's pin, map centre and zoom come from the intent's coordinates after GPS
		// conversion, checked to 1e-9.
		BaiduMap map = ((MapView) show.findViewById(R.id.mapview)).getMap();
		LatLng pin = CoordinateUtil.convertFromGps(new LatLng(39.9, 116.4));
		assertEquals(pin.latitude, ((Marker) ((List<?>) ReflectionHelpers.getField(map, "overlays")).get(0)).getPosition().latitude, 1e-9);
		assertEquals(pin.longitude, ((LatLng) ReflectionHelpers.getField(map, "target")).longitude, 1e-9);
		assertEquals(18f, (float) ReflectionHelpers.getField(map, "zoom"), 0);
		show.findViewById(R.id.toggle_satellite).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
		shadowOf(show).clickMenuItem(R.id.action_show_in_aw);
		Uri sign = shadowOf(show).getNextStartedActivity().getData();
		// Coordinates are sent with six decimals, so 39.9 becomes 39.900000.
		assertEquals("39.900000", sign.getQueryParameter("lat"));
		assertEquals("116.400000", sign.getQueryParameter("lng"));
		// A language that writes decimal commas still sends decimal points, here and from the map tab.
		Locale language = Locale.getDefault();
		// The default locale is restored in finally so that a failure here cannot leave German
		// number formatting for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			shadowOf(show).clickMenuItem(R.id.action_show_in_aw);
			TrackNavigator.openMapApp(show, new GeoPoint(116.4, 39.9), "甲", "");
		} finally {
			Locale.setDefault(language);
		}
		// The menu click and openMapApp each queued one intent, so both are popped and checked;
		// GeoPoint is given longitude first, as the 116.4 that comes back as lng shows.
		for (int i = 0; i < 2; i++) {
			sign = shadowOf(show).getNextStartedActivity().getData();
			assertEquals("39.900000", sign.getQueryParameter("lat"));
			assertEquals("116.400000", sign.getQueryParameter("lng"));
		}
	}

	@Test
	public void compassTurnsWithTheOrientationSensor() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The orientation sensor is registered on the shadow SensorManager so the compass finds it
		// when it starts.
		shadowOf(sensors).addSensor(orientation);
		ActivityController<CompassActivity> screen = Robolectric.buildActivity(CompassActivity.class,
				new Intent(main(), CompassActivity.class)).setup();
		CompassActivity compass = screen.get();
		assertTrue(shadowOf(sensors).hasListener(compass, orientation));
		// A reading of 30 leaves currentDegrees at 60 and sets an animation on the znzImage view.
		compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {30, 0, 0}).build());
		assertEquals(60f, (float) ReflectionHelpers.getField(compass, "currentDegrees"), 0);
		assertTrue(compass.findViewById(R.id.znzImage).getAnimation() != null);
		// Pausing must unregister the listener that setup registered.
		screen.pause();
		assertFalse(shadowOf(sensors).hasListener(compass, orientation));
	}

	/**
	 * Returns the application, not the main field, as the context for explicit intents and the
	 * package manager.
	 */
	private Context main() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * lngLat holds longitude-latitude pairs; the store's id for the new track links every inserted
	 * point to it. The minute text uses the array index, so three pairs give 10:00, 10:02 and
	 * 10:04, and the time stays well formed only up to five pairs.
	 */
	private void track(int terminal, long datetime, boolean ends, double... lngLat) {
		Track track = new Track(terminal, datetime);
		track.setEnds(ends);
		int id = (int) store.insertTrack(track);
		for (int i = 0; i < lngLat.length; i += 2) {
			String date = "2024-05-01 10:0" + i + ":00";
			store.insertLocation(String.valueOf(terminal), "", 2, date, lngLat[i], lngLat[i + 1], "", date, id);
		}
	}

	/**
	 * Tab 1 is the map tab; idling runs the work posted while the tab is selected.
	 */
	private void openMap() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
		ShadowLooper.idleMainLooper();
	}

	private BaiduMap map() {
		return ((MapView) main.findViewById(R.id.bmapsView)).getMap();
	}

	/**
	 * Filters the map's overlays list, read by reflection, by class and keeps the order in which
	 * they were added.
	 */
	private <T> List<T> overlays(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Object o : (List<?>) ReflectionHelpers.getField(map(), "overlays")) {
			if (type.isInstance(o)) {
				found.add(type.cast(o));
			}
		}
		return found;
	}

	private void moreMenu(int itemId) {
		// The more button opens a PopupMenu whose listener is then called directly with the item
		// found by id.
		main.findViewById(R.id.btn_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	/** Taps an item of the support popup menu that a row tap opened on the screen. */
	private static void popupItem(Activity screen, int index) {
		// The popup is taken to be the last view added to the screen's window manager, and its
		// first ListView, found depth first, receives the tap.
		ShadowLooper.idleMainLooper();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
		shadowOf(findList(windows.get(windows.size() - 1))).performItemClick(index);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the view itself if it is a ListView, else the first one
	 * among its descendants, or null when there is none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Rename (item 0) or edit the remark (item 1) of a mark through its menu and dialog. */
	private void edit(Activity marks, ListView list, int item, String text) {
		shadowOf(list).performItemClick(0);
		popupItem(marks, item);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText(text);
		confirm();
	}

	/** Long-press selection of the first row, then delete from the action mode and confirm. */
	private void deleteFirst(ListView list) {
		// Checking a row of the list starts its choice action mode, which is read from the
		// ListView's private mChoiceActionMode field; the menu item with id 0 is the one that
		// opens the delete question.
		list.setItemChecked(0, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(0, 0);
		confirm();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(ListView list, int row, int id) {
		// Builds a fresh row view from the adapter, so rows are read the same way whether or not
		// they are laid out on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** Lets the screens' loader threads and the main looper run until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// At most 100 rounds of 50 ms, about five seconds, then asserts once more so a timeout
		// fails rather than passing silently.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Host.runFor(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
