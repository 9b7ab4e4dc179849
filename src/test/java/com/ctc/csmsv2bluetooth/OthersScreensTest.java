/*
 * Robolectric tests for the screens opened from the main screen's others tab: the recharge web
 * page, the about screen and the clause guide, the time screen, and the operation records with
 * their date grid. setUp resets the host through Host.prepare and starts MainActivity with the
 * clause already agreed. The helpers tap an others item, take the intent MainActivity actually
 * started for that screen and build the screen from it, so each screen sees the extras the main
 * screen sent. Back presses and dialog presses idle the main looper, so posted work is done before
 * each assertion.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OthersScreensTest {
	/**
	 * The page the recharge screen must load first; it is also pushed into the page history so
	 * stepping back from the second entry lands on it.
	 */
	private static final String ORDER = "http://portal.example:8080/frame/OrderOut.aspx";
	private ConfigStore store;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.prepare();
		store = ConfigStore.getInstance(RuntimeEnvironment.getApplication());
		main = Host.startMain();
	}

	@Test
	public void rechargePageWalksBackThenCloses() {
		// The shadow WebView's history is built by hand with two entries. The first back press is
		// expected to step the page back to ORDER and keep the screen open. The second, with no
		// earlier entry left, is expected to finish it.
		RechargeActivity recharge = open(R.id.tv_others_recharge, RechargeActivity.class);
		ShadowWebView page = shadowOf((WebView) recharge.findViewById(R.id.webview));
		assertEquals(ORDER, page.getLastLoadedUrl());
		page.pushEntryToHistory(ORDER);
		page.pushEntryToHistory("http://portal.example:8080/frame/Pay.aspx");
		back(recharge);
		assertEquals(ORDER, ((WebView) recharge.findViewById(R.id.webview)).getUrl());
		assertFalse(recharge.isFinishing());
		back(recharge);
		assertTrue(recharge.isFinishing());

		// A fresh recharge screen checks that the close button finishes the screen on its own,
		// whatever the page history holds.
		RechargeActivity again = open(R.id.tv_others_recharge, RechargeActivity.class);
		again.findViewById(R.id.btn_recharge_close).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndTheClauseIsAgreedOrCloses() {
		AboutActivity about = open(R.id.tv_others_about, AboutActivity.class);
		assertEquals("北斗短报文 V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

		// With agree_clause cleared, a new MainActivity must start GuideActivity. Both guide
		// instances are built from that same intent so their result codes can be fed back to first
		// through receiveResult.
		store.putBoolean("agree_clause", false);
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent clause = Host.nextStarted(first, GuideActivity.class);
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, clause).setup().get();
		assertEquals("file:///android_asset/html/xieyi.html",
				shadowOf((WebView) guide.findViewById(R.id.clause)).getLastLoadedUrl());
		guide.findViewById(R.id.agree).performClick();
		assertTrue(store.getBoolean("agree_clause", false));
		// An agreeing guide's result leaves the main screen running; the refusing guide's result
		// below makes it finish.
		shadowOf(first).receiveResult(clause, shadowOf(guide).getResultCode(), null);
		assertFalse(first.isFinishing());

		GuideActivity refused = Robolectric.buildActivity(GuideActivity.class, clause).setup().get();
		refused.findViewById(R.id.disagree).performClick();
		assertTrue(refused.isFinishing());
		shadowOf(first).receiveResult(clause, shadowOf(refused).getResultCode(), null);
		assertTrue(first.isFinishing());
	}

	@Test
	public void bdTimeComesFromTheTerminalAndTicks() {
		// Frames sent by the link's init sequence are counted in asked, so only frames sent after
		// the time screen opens are scanned. An 8-byte frame among them is what this test accepts
		// as the time request.
		TerminalStandIn terminal = Host.linkTerminal();
		int asked = terminal.frames().size();
		ActivityController<BDTimeActivity> screen = Robolectric.buildActivity(BDTimeActivity.class,
				openIntent(R.id.tv_others_bdtime, BDTimeActivity.class)).setup();
		Host.runFor(800);
		boolean timeAsked = false;
		for (byte[] frame : terminal.frames().subList(asked, terminal.frames().size())) {
			timeAsked |= frame.length == 8;
		}
		assertTrue(timeAsked);
		// The date is formatted in UTC, so the screen must show the UTC date, not the local one.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(new Date()), text(screen.get(), R.id.tv_bdDate));
		String shown = text(screen.get(), R.id.tv_bdTime);
		// After 1.2 more seconds the shown time must differ, so the clock text has to update at
		// least once in that span.
		Host.runFor(1200);
		assertNotEquals(shown, text(screen.get(), R.id.tv_bdTime));
		screen.destroy();
	}

	@Test
	public void operationRecordsOfTheChosenDayAndMultiSelectDelete() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String today = day.format(new Date());
		MessageStore records = new MessageStore(main);
		// Two records are dated today and one is dated three days back (3 × 86400000 ms). Only the
		// two from today should be listed.
		records.insertCommand("212887", today + " 09:00:00", 1);
		records.insertCommand("212999", today + " 10:00:00", 7);
		records.insertCommand("212555", day.format(new Date(System.currentTimeMillis() - 3 * 86400000L)) + " 10:00:00", 1);

		OprationRecordActivity screen = Robolectric.buildActivity(OprationRecordActivity.class).setup().get();
		// On start the screen shows a date dialog. Confirming it as shown leaves the list at
		// today's 2 of the 3 records.
		press((AlertDialog) ShadowDialog.getLatestDialog());
		ListView list = (ListView) screen.findViewById(R.id.location_record_list);
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.msg);
		assertEquals("调位", row.getText().toString());

		list.setItemChecked(0, true);
		// The list's action mode and the screen's multi-choice listener are private, so they are
		// read by reflection. Clicking menu item 0 and confirming the dialog deletes the checked
		// row.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		AbsListView.MultiChoiceModeListener choice = ReflectionHelpers.getField(screen, "multiChoiceListener");
		choice.onActionItemClicked(mode, mode.getMenu().findItem(0));
		press((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals(1, list.getAdapter().getCount());
		// The store goes from 3 rows to 2, so the delete reaches the database and not just the
		// adapter.
		assertEquals(2, records.getCommands(null).size());
	}

	@Test
	public void dateGridKeepsEachDateWhenABoxIsReused() {
		List<Date> dates = Arrays.asList(new Date(), new Date(System.currentTimeMillis() - 86400000L));
		// Both dates share one recycled box, because getView for position 1 reuses the view built
		// for position 0. Only the first date may remain selected, so rebinding the box must not
		// move or copy a checked state.
		OprationRecordActivity.DateFilterAdapter grid = new OprationRecordActivity.DateFilterAdapter(main, dates);
		// A no-op listener is given, so only the adapter's own selection list is observed.
		grid.setListener(checked -> { });
		View box = grid.getView(0, null, null);
		grid.getView(1, box, null);
		assertEquals(dates.subList(0, 1), grid.getSelectedDates());
	}

	/**
	 * Returns the intent MainActivity started for screen after the tap, or null if none was
	 * started.
	 */
	private Intent openIntent(int item, Class<? extends Activity> screen) {
		Host.tapOthersItem(main, item);
		return Host.nextStarted(main, screen);
	}

	private <T extends Activity> T open(int item, Class<T> screen) {
		return Robolectric.buildActivity(screen, openIntent(item, screen)).setup().get();
	}

	/**
	 * Both key down and key up are dispatched, as a real key press sends them. The looper is then
	 * idled so any finish or page step is done before checking.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Confirms with the positive button, then idles the looper so the dialog's click handling has
	 * run.
	 */
	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
