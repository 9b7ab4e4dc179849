/*
 * Drives the map tab of the main screen end to end. A linked terminal pushes fixes, positions,
 * alarms and location calls, and the service turns them into map overlays, panel text and stored
 * records. The tests tap the tab's buttons, dialogs and menus, then check the outbox, the database
 * and the map's fields. setUp leaves each test on the map tab with the first countdown finished,
 * so the report and share buttons start enabled. Map state is read by reflection on the map
 * object's fields, and await polls conditions while the app's threads and the main looper run.
 */
package com.ctc.apps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.message.OutboxMessage;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.csmsv2bluetooth.GlobalDialogActivity;
import com.ctc.csmsv2bluetooth.HistoryCallLocationRecordActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.MarkRecordActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The map tab in MainActivity with the stand-in terminal linked; positions come from the terminal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationFragmentTest {
	private MainActivity main;
	private TerminalStandIn terminal;
	private CtcService service;
	private BaiduMap map;

	@Before
	public void setUp() {
		// Host.prepare returns the service whose outbox the tests read. The frequency and the
		// network are set here, before the main screen starts and the terminal links.
		service = Host.prepare();
		// A short service frequency keeps the terminal's countdowns short; the phone has no mobile
		// network, as in the field, so the countdown runs.
		TerminalStandIn.get().serviceFrequency = 3;
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main = Host.startMain();
		terminal = Host.linkTerminal();
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(1);
		ShadowLooper.idleMainLooper();
		map = ((MapView) main.findViewById(R.id.bmapsView)).getMap();
		// The first countdown ends before any test runs: with a frequency of 3 s, running 1 s and
		// then awaiting up to 5 s covers it. Requiring both a negative countdown and an enabled
		// report button means no test starts with locked buttons.
		Host.runFor(1000);
		await(() -> CtcService.countdownSeconds < 0 && button(R.id.btn_report_location).isEnabled());
	}

	@Test
	public void ownFixReachesMapAndPanel() {
		// Arguments are longitude, latitude and altitude. The map receives the point after
		// CoordinateUtil.convertFromGps, so the expected values are converted the same way.
		terminal.pushOwnFix(116.391, 39.907, 52);
		await(() -> text(R.id.altitude).equals("高程：52.0米"));
		LatLng bd = CoordinateUtil.convertFromGps(new LatLng(39.907, 116.391));
		MyLocationData dot = ReflectionHelpers.getField(map, "locationData");
		assertEquals(bd.latitude, dot.latitude, 1e-6);
		assertEquals(bd.longitude, target().longitude, 1e-6);
		assertEquals(15f, (float) ReflectionHelpers.getField(map, "zoom"), 0);
		// DMS example: for 116.391, 0.391 × 60 = 23.46 minutes and 0.46 × 60 = 27.60 seconds. For
		// 39.907 the result is 54.42 minutes and 25.20 seconds, and the latitude's degrees are
		// padded to three digits.
		assertEquals("经度：116°23′27.60″\n纬度：039°54′25.20″", text(R.id.lngAndLat));
		assertEquals("定位方式：GPS", text(R.id.locate_mode));

		// Tapping the coordinates switches them to six-decimal form and stores the choice as
		// locationUseDMS false. The long press copies whatever text is shown at that moment.
		button(R.id.lngAndLat).performClick();
		assertEquals("经度：116.391000\n纬度：39.907000", text(R.id.lngAndLat));
		assertFalse(ConfigStore.getInstance(main).getBoolean("locationUseDMS", true));
		button(R.id.lngAndLat).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(text(R.id.lngAndLat), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(ShadowToast.showedToast("经纬度复制成功"));

		// The satellite button toggles, so two taps return the map type to normal.
		button(R.id.toggle_satellite).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
		button(R.id.toggle_satellite).performClick();
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, (int) ReflectionHelpers.getField(map, "mapType"));

		// An altitude-only push updates just the altitude label.
		terminal.pushAltitude(61.5);
		await(() -> text(R.id.altitude).equals("高程：61.5米"));
	}

	@Test
	public void locateByModeThroughTheTerminal() {
		// The frames written to the terminal are counted first, so the await below can detect the
		// new frame that mode 0 sends.
		int written = terminal.frames().size();
		chooseMode(0);
		assertTrue(ShadowToast.showedToast("正在定位…"));
		await(() -> terminal.frames().size() > written);
		// The terminal's feedback to a transmission starts the countdown that locks the buttons.
		terminal.push(terminal.binary("$FKXX", new byte[] {0, 'T', 'X', 'S', 'Q'}));
		await(() -> !button(R.id.btn_report_location).isEnabled());
		assertFalse(button(R.id.btn_share_location).isEnabled());
		// While the buttons are locked, choosing mode 1 only shows the wait toast, and the outbox
		// size stays the same.
		int queued = service.bluetoothLink.getOutboxSize();
		chooseMode(1);
		assertTrue(ShadowToast.showedToast("请等待下个频度"));
		assertEquals(queued, service.bluetoothLink.getOutboxSize());
		// With a service frequency of 3, the countdown ends inside the 5 s await.
		await(() -> button(R.id.btn_report_location).isEnabled());

		// A Beidou request is queued for the terminal; its own fix then moves the map and locks
		// further fixes for 60 s.
		chooseMode(1);
		// The queued request's type is 3, the same value the call-stop message carries in
		// reportShareAndCallGoToTheOutbox.
		assertEquals(3, lastQueued().type);
		terminal.pushOwnFix(116.40, 39.95, 60);
		await(() -> !LocationFragment.locateAllowed);
		LatLng bd = CoordinateUtil.convertFromGps(new LatLng(39.95, 116.40));
		assertEquals(bd.latitude, target().latitude, 1e-6);
		assertEquals("定位方式：北斗", text(R.id.locate_mode));
		// During the lock a later altitude is ignored: after 500 ms the label still shows the
		// fix's altitude, 60.0.
		terminal.pushAltitude(70);
		Host.runFor(500);
		assertEquals("高程：60.0米", text(R.id.altitude));
		// Advancing the main looper's clock by 60 s lifts the lock without waiting in real time.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertTrue(LocationFragment.locateAllowed);
	}

	@Test
	public void reportShareAndCallGoToTheOutbox() {
		// A report before any fix is refused with a toast and the dialog stays open. The same
		// dialog is therefore reused for the next two tries.
		AlertDialog report = open(R.id.btn_report_location);
		((EditText) report.findViewById(R.id.contact_address)).setText("212887");
		confirm(report);
		assertTrue(ShadowToast.showedToast("位置无效，请先定位"));
		assertTrue(report.isShowing());
		// ownFix waits until the application holds a location, which the report needs.
		ownFix();
		// Ten digits are neither a BD number nor a mobile number.
		((EditText) report.findViewById(R.id.contact_address)).setText("9999999999");
		confirm(report);
		assertTrue(ShadowToast.showedToast("请填写正确的号码"));
		assertTrue(report.isShowing());
		((EditText) report.findViewById(R.id.contact_address)).setText("212887");
		// Running 200 ms lets the dialog close and the message reach the outbox before the checks.
		confirm(report);
		Host.runFor(200);
		assertFalse(report.isShowing());
		// The outbox message's sender field carries the destination typed in the dialog.
		assertEquals("212887", lastQueued().sender);
		assertTrue(ShadowToast.showedToast("发送位置报告"));
		assertTrue(ShadowToast.showedToast("发送我的位置到：212887"));

		AlertDialog share = open(R.id.btn_share_location);
		((EditText) share.findViewById(R.id.contact_address)).setText("13800138000");
		// Sharing with a duration turns on track reporting in ConfigStore.
		share.findViewById(R.id.radio_ten_hours).performClick();
		confirm(share);
		assertEquals("13800138000", lastQueued().sender);
		assertTrue(ConfigStore.getInstance(main).isTrackReport());

		AlertDialog call = open(R.id.btn_call_others_location);
		((EditText) call.findViewById(R.id.contact_address)).setText("212887");
		((EditText) call.findViewById(R.id.frequence)).setText("30");
		// Starting a call queues type 7 and relabels the button. Tapping the button again stops
		// the call with no dialog, queues type 3 and restores the label.
		confirm(call);
		assertEquals(7, lastQueued().type);
		assertEquals("停止调位", text(R.id.btn_call_others_location));
		button(R.id.btn_call_others_location).performClick();
		assertEquals(3, lastQueued().type);
		assertEquals("调位", text(R.id.btn_call_others_location));
		// One report, one share and the call's start and stop make four queued messages, so
		// nothing else was queued since setUp.
		assertEquals(4, service.bluetoothLink.getOutboxSize());
	}

	@Test
	public void markSavesTheCurrentPlace() {
		// A fix is needed first. The mark stores the pushed longitude 116.391 as given, not the
		// converted map value.
		ownFix();
		AlertDialog mark = open(R.id.btn_marking);
		((EditText) mark.findViewById(R.id.et_mark_remark)).setText("营地");
		confirm(mark);
		assertTrue(ShadowToast.showedToast("保存成功"));
		MessageStore.Location saved = new MessageStore(main).getLocationsByTypeAndDates(3, null).get(0);
		assertEquals("我的标注", saved.name);
		assertEquals("营地", saved.content);
		assertEquals("212888", saved.address);
		assertEquals(116.391, saved.lng, 1e-6);

		// The more menu starts the mark list for a result. The test builds that activity from the
		// recorded intent and then waits for its list to load.
		moreMenu(R.id.action_mark);
		MarkRecordActivity marks = Robolectric.buildActivity(MarkRecordActivity.class, startedForResult()).setup().get();
		ListView list = marks.findViewById(R.id.location_record_list);
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("我的标注", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText());
	}

	@Test
	public void othersPositionsAndSosBecomeMarkers() throws Exception {
		// Arguments are the sender's number, longitude and latitude. One marker titled with the
		// number appears, and the map centres on its converted point.
		terminal.pushPosition(212887, 116.40, 39.91);
		await(() -> markers().size() == 1);
		Marker other = markers().get(0);
		assertEquals("212887", other.getTitle());
		assertEquals(CoordinateUtil.convertFromGps(new LatLng(39.91, 116.40)).latitude, target().latitude, 1e-6);
		// The position is also stored as a location of type 2.
		assertEquals(2, new MessageStore(main).getLocationsByType(2, 5).get(0).type);

		// An alarm raises the service's dialog in its own activity. The SOS marker is awaited only
		// after that dialog is confirmed.
		terminal.pushAlarm(212886, true, "救命", 116.42, 39.92);
		showGlobalDialog();
		confirm(dialog());
		await(() -> markers().size() == 2);
		Marker sos = markers().get(1);
		// Icons are compared pixel by pixel: the SOS marker carries the SOS drawable, and its icon
		// differs from the plain marker's.
		assertTrue(icon(sos).sameAs(bitmap(BitmapDescriptorFactory.fromResource(R.drawable.icon_sos))));
		assertFalse(icon(other).sameAs(icon(sos)));
		assertEquals("救命", ((TextView) popup().findViewById(R.id.popcontent)).getText());

		// Its menu exports the point to the other map app through that app's link.
		ComponentName otherApp = new ComponentName("com.example.maps", "com.example.maps.Sign");
		// An activity is registered for VIEW intents with the gpsov scheme; with it registered,
		// the marker menu has four items.
		IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
		link.addDataScheme("gpsov");
		link.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(otherApp);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(otherApp, link);
		ListView menu = markerMenu();
		assertEquals(4, menu.getAdapter().getCount());
		// Item 2 exports the point: the started VIEW intent carries the point's pushed latitude
		// 39.92 as a query parameter.
		shadowOf(menu).performItemClick(2);
		Uri sign = nextView().getData();
		assertEquals("gpsov", sign.getScheme());
		assertEquals(39.92, Double.parseDouble(sign.getQueryParameter("lat")), 1e-6);
		// Item 3 removes the SOS marker and leaves only the first one.
		shadowOf(markerMenu()).performItemClick(3);
		assertEquals(Collections.singletonList(other), markers());
	}

	@Test
	public void measureDistancesAndNavigateToAMarker() {
		// The more menu's distance item shows the distance bar. Map taps go to the click listener
		// read from the map.
		moreMenu(R.id.action_distance);
		assertEquals(View.VISIBLE, button(R.id.layout_distance).getVisibility());
		BaiduMap.OnMapClickListener tap = ReflectionHelpers.getField(map, "mapClickListener");
		LatLng a = new LatLng(39.90, 116.40), b = new LatLng(39.91, 116.40), c = new LatLng(39.91, 116.41);
		tap.onMapClick(a);
		tap.onMapClick(b);
		tap.onMapClick(c);
		double ab = DistanceUtil.getDistance(a, b);
		// Three taps make two segments, a→b and b→c. The label shows their sum in kilometres with
		// two decimals, computed here with the same DistanceUtil.
		assertEquals(String.format("%.2f 公里", (ab + DistanceUtil.getDistance(b, c)) / 1000), text(R.id.tv_distance));
		// Cancel drops the last point, leaving only a→b. Clear empties the path, and the label
		// falls back to metres.
		button(R.id.btn_cancel).performClick();
		assertEquals(String.format("%.2f 公里", ab / 1000), text(R.id.tv_distance));
		button(R.id.btn_clear).performClick();
		assertEquals("0.00 米", text(R.id.tv_distance));
		// Back is consumed while measuring and returns the screen to the normal bar.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, button(R.id.layout_distance).getVisibility());
		assertEquals(View.VISIBLE, button(R.id.layout_normal).getVisibility());

		ownFix();
		terminal.pushPosition(212887, 116.42, 39.92);
		await(() -> markers().size() == 1);
		// Menu item 1 starts navigation to the marker. The label is captured so the await can see
		// it change on the next own fix.
		shadowOf(markerMenu()).performItemClick(1);
		assertEquals(View.VISIBLE, button(R.id.layout_navi).getVisibility());
		String start = text(R.id.tv_distance_to_dest);
		terminal.pushOwnFix(116.40, 39.90, 52);
		await(() -> !text(R.id.tv_distance_to_dest).equals(start));
		// The expected distance uses the pushed coordinates as given, from the new fix to the
		// marker's position.
		double left = DistanceUtil.getDistance(new LatLng(39.90, 116.40), new LatLng(39.92, 116.42));
		assertEquals(String.format("距离目的地：%.2f 公里", left / 1000), text(R.id.tv_distance_to_dest));
		button(R.id.btn_clearNaviRoute).performClick();
		assertEquals(View.GONE, button(R.id.layout_navi).getVisibility());
	}

	@Test
	public void trackOfATerminalIsRecordedAndSaved() {
		terminal.pushPosition(212887, 116.40, 39.91);
		await(() -> markers().size() == 1);
		// Menu item 0 opens a track in the store for the marker's number.
		shadowOf(markerMenu()).performItemClick(0);
		MessageStore store = new MessageStore(main);
		assertTrue(store.hasOpenTrack(212887));
		terminal.pushPosition(212887, 116.41, 39.92);
		terminal.pushPosition(212887, 116.42, 39.93);
		// The starting point plus two new positions gives one polyline of three points.
		await(() -> lines().size() == 1 && lines().get(0).getPoints().size() == 3);
		// The marker takes the colour of its track.
		Bitmap tinted = icon(markers().get(0));
		// The pixel at the icon's centre is compared with the line's colour field.
		assertEquals((int) ReflectionHelpers.getField(lines().get(0), "color"),
				tinted.getPixel(tinted.getWidth() / 2, tinted.getHeight() / 2));
		// The stored track keeps the point the recording started from.
		assertEquals(3, store.getAllTracks().get(0).getLocations().size());

		ListView menu = markerMenu();
		// With a track open, the first item reads as stop. Choosing it asks for confirmation, and
		// confirming closes the track and marks it ended.
		assertEquals("停止记录轨迹", menu.getAdapter().getItem(0));
		shadowOf(menu).performItemClick(0);
		confirm(dialog());
		assertFalse(store.hasOpenTrack(212887));
		assertTrue(store.getAllTracks().get(0).isEnds());
	}

	@Test
	public void answeredLocationCallIsInTheCallHistory() {
		ownFix();
		// A location call arrives from another number, and its dialog is raised as for alarms.
		// Agreeing sends the own position back, which is why ownFix runs first.
		terminal.pushLocationCall(212885, 0);
		showGlobalDialog();
		assertEquals("212885调位，是否同意？", ((TextView) dialog().findViewById(android.R.id.message)).getText());
		confirm(dialog());
		await(() -> ShadowToast.showedToast("发送我的位置到：212885"));
		assertEquals("212885", lastQueued().sender);

		moreMenu(R.id.action_history_call);
		// The call history is built from the for-result intent, in the same way as the mark list.
		HistoryCallLocationRecordActivity history = Robolectric.buildActivity(HistoryCallLocationRecordActivity.class,
				startedForResult()).setup().get();
		ListView list = history.findViewById(R.id.location_record_list);
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("接收调位：同意", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.type)).getText());
		// Checking a row starts the list's choice action mode, which is read by reflection. Menu
		// item 0, once confirmed, deletes the record.
		list.setItemChecked(0, true);
		android.view.ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(0, 0);
		confirm(dialog());
		await(() -> list.getAdapter().getCount() == 0);
	}

	/**
	 * Pushes the same fix as the first test and waits until the application has a location.
	 */
	private void ownFix() {
		terminal.pushOwnFix(116.391, 39.907, 52);
		await(() -> MyApplication.instance.hasLocation());
	}

	/** The service's dialog, raised in its own activity as the phone starts it. */
	private void showGlobalDialog() {
		List<Intent> started = new ArrayList<>();
		// Each poll drains every started intent from the application's queue and keeps only those
		// for GlobalDialogActivity, so any other started activity is consumed here.
		await(() -> {
			for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
					i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
				if (i.getComponent() != null && GlobalDialogActivity.class.getName().equals(i.getComponent().getClassName())) {
					started.add(i);
				}
			}
			return !started.isEmpty();
		});
		// The first matching intent starts the dialog activity. The callers then fetch its dialog
		// as the latest dialog.
		Robolectric.buildActivity(GlobalDialogActivity.class, started.get(0)).setup();
	}

	/**
	 * Opens the mode list from the my-location button, picks the item by index and confirms.
	 */
	private void chooseMode(int item) {
		button(R.id.btn_my_locatoin).performClick();
		AlertDialog modes = dialog();
		shadowOf(modes.getListView()).performItemClick(item);
		confirm(modes);
	}

	private AlertDialog open(int buttonId) {
		button(buttonId).performClick();
		// Idling lets the click's dialog show before it is fetched as the latest dialog.
		ShadowLooper.idleMainLooper();
		return dialog();
	}

	private void moreMenu(int itemId) {
		button(R.id.btn_more).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's item listener is called directly with the menu item found by id.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	private Intent startedForResult() {
		// Returns the intent of the next activity started for a result; the test then builds that
		// activity itself.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private Intent nextView() {
		// Skips started intents that are not VIEW actions and returns null when none is left.
		for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
			if (Intent.ACTION_VIEW.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/** The open marker popup's menu, as its name is tapped. */
	private ListView markerMenu() {
		// Tapping the popup's name opens a list dialog, and its list is returned. Each call
		// therefore opens a new menu.
		popup().findViewById(R.id.popinfo).performClick();
		return dialog().getListView();
	}

	private View popup() {
		// The open info window's view is read through the map's fields.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(map, "infoWindow"), "view");
	}

	private List<Marker> markers() {
		List<Marker> markers = new ArrayList<>();
		// Overlays are filtered by type in the map's order, so index 1 is the second marker added.
		for (Object o : (List<?>) ReflectionHelpers.getField(map, "overlays")) {
			if (o instanceof Marker) {
				markers.add((Marker) o);
			}
		}
		return markers;
	}

	private List<Polyline> lines() {
		List<Polyline> lines = new ArrayList<>();
		for (Object o : (List<?>) ReflectionHelpers.getField(map, "overlays")) {
			if (o instanceof Polyline) {
				lines.add((Polyline) o);
			}
		}
		return lines;
	}

	private static Bitmap icon(Marker marker) {
		return bitmap(marker.getIcon());
	}

	private static Bitmap bitmap(Object descriptor) {
		return ReflectionHelpers.getField(descriptor, "a");
	}

	private LatLng target() {
		// The camera's target point, which moves when the map centres on a fix or position.
		return ReflectionHelpers.getField(map, "target");
	}

	private OutboxMessage lastQueued() {
		List<OutboxMessage> outbox = service.bluetoothLink.getOutbox();
		// Throws when the outbox is empty.
		return outbox.get(outbox.size() - 1);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs whatever the click posted to the main looper.
		ShadowLooper.idleMainLooper();
	}

	private View button(int id) {
		// Returns a plain View, so it is used for any view by id, not only buttons.
		return main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Lets the app's threads and the main looper run until the condition holds (at most 5 s). */
	private static void await(BooleanSupplier condition) {
		// Polls up to 100 times with 50 ms of run time each, so at most 5 s. The final check
		// reports the failure if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Host.runFor(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
