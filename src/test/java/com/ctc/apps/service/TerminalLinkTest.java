package com.ctc.apps.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.util.MessageBuffer;
import com.ctc.apps.view.ConnectingView;
import com.ctc.csmsv2bluetooth.ConnectDialogActivity;
import com.ctc.csmsv2bluetooth.DeviceActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.PairActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {
	private CtcService service;
	private TerminalStandIn terminal;
	private MainActivity main;

	@Before
	public void setUp() {
		service = Host.prepare();
		// Taken without linking, so each test chooses whether and when the link is made.
		terminal = TerminalStandIn.get();
		main = Host.startMain();
	}

	@Test
	public void pairingFindsTheTerminalAndStartsTheLink() {
		ActivityController<PairActivity> pair = Robolectric.buildActivity(PairActivity.class).setup();
		pair.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) pair.get().findViewById(R.id.lv_remote_devices);
		assertEquals(1, list.getAdapter().getCount());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(pair.get().getString(R.string.start_scan), text(pair.get(), R.id.btn_scan));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

		// Picking the device finishes the pair screen and starts the connect dialog. Building that
		// dialog from the started intent, then running 3 s, completes the link and reads the card
		// address 212888.
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		Intent dialog = Host.nextStarted(pair.get(), ConnectDialogActivity.class);
		assertTrue(pair.get().isFinishing());
		Robolectric.buildActivity(ConnectDialogActivity.class, dialog).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.runFor(3000);
		assertTrue(terminal.isLinked());
		assertTrue(CtcService.running);
		assertTrue(service.bluetoothLink.running);
		assertEquals(212888, CtcService.deviceStatus.icAddress);
	}

	@Test
	public void terminalStatusReachesStatusBarNotificationAndDeviceScreen() {
		Host.linkTerminal();
		TextView status = (TextView) main.findViewById(R.id.tv_connect_status);
		assertEquals("卫星信号强", status.getText().toString());
		assertEquals(R.drawable.icon_connect_success, shadowOf(((ImageView) main.findViewById(R.id.iv_connect_status))
				.getDrawable()).getCreatedFromResId());

		Notification ongoing = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals(R.drawable.notify4, ongoing.icon);
		// The ongoing notification id 0 uses a custom content view. Applying it lets the test read
		// the address and beam 3's level.
		View shown = ongoing.contentView.apply(service, null);
		assertEquals("212888", ((TextView) shown.findViewById(R.id.ic_address)).getText().toString());
		assertEquals(3, ((ProgressBar) shown.findViewById(R.id.beam3)).getProgress());

		// Array index i maps to bdinfo_sat_status(i+1), so 2 at index 7 shows on status8 and 3 at
		// index 9 on status10. With mostly empty beams, the main status switches to the
		// weak-signal hint.
		terminal.beams = new int[] {1, 0, 0, 0, 0, 0, 0, 2, 0, 3};
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		Host.runFor(500);
		assertEquals("60秒", text(device, R.id.tv_frequnce));
		assertEquals("212888", text(device, R.id.tv_terminalID));
		assertEquals("STANDIN-1.0", text(device, R.id.tv_cpu_version));
		assertEquals("80%", text(device, R.id.tv_battery_level));
		assertEquals(2, (int) ReflectionHelpers.getField(device.findViewById(R.id.bdinfo_sat_status8), "level"));
		assertEquals(3, (int) ReflectionHelpers.getField(device.findViewById(R.id.bdinfo_sat_status10), "level"));
		assertEquals("信号弱，请确保天线朝南且无遮挡物", text(main, R.id.tv_connect_status));
	}

	@Test
	public void aNewScanEmptiesTheListBeforeDevicesComeIn() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		ListView list = (ListView) pair.findViewById(R.id.lv_remote_devices);
		assertEquals(1, list.getCount());
		terminal.inRange = false;
		pair.findViewById(R.id.btn_scan).performClick();
		ShadowLooper.idleMainLooper();
		// A new scan with the terminal out of range clears the list first, so 0 rows remain.
		assertEquals(0, list.getCount());
	}

	@Test
	public void writesBeforeTheServiceIsDiscoveredFail() {
		PreferenceStore store = PreferenceStore.getInstance(service);
		terminal.inRange = false;
		store.connect(terminal.device);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The connection never reaches service discovery, so writeData must return false instead
		// of queuing.
		assertFalse(store.writeData(new byte[] {1, 2, 3}));

		terminal.inRange = true;
		Host.linkTerminal();
		terminal.inRange = false;
		// A retry after a real link, with the terminal out of range again, must also refuse
		// writes.
		store.connectWithRetry();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(store.writeData(new byte[] {1, 2, 3}));
	}

	@Test
	public void aReaderWaitingForTheTerminalStopsWhenInterrupted() throws InterruptedException {
		MessageBuffer buffer = new MessageBuffer(PreferenceStore.getInstance(service));
		Thread reader = new Thread(() -> buffer.read(new byte[1024]));
		// The reader is a daemon, so a reader that stays blocked cannot keep the test JVM alive.
		// Only isAlive after join(2000) decides the result.
		reader.setDaemon(true);
		reader.start();
		reader.interrupt();
		reader.join(2000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void connectDialogShowsFailureReconnectsOnTapAndRescans() {
		terminal.inRange = false;
		PreferenceStore.getInstance(service).connect(terminal.device);
		ConnectDialogActivity dialog = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		ConnectingView view = (ConnectingView) dialog.findViewById(R.id.connectingView);
		// After 27 s with no terminal, the dialog is expected to offer reconnect-by-tap and show
		// the rescan button.
		ShadowLooper.idleMainLooper(27, TimeUnit.SECONDS);
		assertEquals("点击重连", ReflectionHelpers.getField(view, "statusInfo"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_rescan).getVisibility());

		terminal.inRange = true;
		view.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.runFor(1500);
		// A tap with the terminal back in range connects, and the dialog finishes itself.
		assertEquals("连接成功", ReflectionHelpers.getField(view, "statusInfo"));
		assertTrue(dialog.isFinishing());
		assertTrue(terminal.isLinked());
		assertTrue(service.bluetoothLink.running);

		// A second dialog's rescan button must open the pair screen and finish the dialog.
		ConnectDialogActivity again = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		again.findViewById(R.id.btn_rescan).performClick();
		assertNotNull(Host.nextStarted(again, PairActivity.class));
		assertTrue(again.isFinishing());
	}

	@Test
	public void backInTheConnectDialogCancelsThePendingAttempt() {
		terminal.inRange = false;
		PreferenceStore.getInstance(service).connect(terminal.device);
		ConnectDialogActivity dialog = Robolectric.buildActivity(ConnectDialogActivity.class).setup().get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Back is pressed while an attempt is still pending. Bringing the terminal into range and
		// waiting 30 s must not complete that attempt.
		dialog.onBackPressed();
		terminal.inRange = true;
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertFalse(terminal.isLinked());
		assertFalse(CtcService.running);
		assertFalse(service.bluetoothLink.running);
	}

	@Test
	public void statusNotificationTapBringsTheAppToTheFront() throws Exception {
		Notification ongoing = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		// With no main screen task to move to the front (taskId -1), the receiver starts one.
		MainActivity.taskId = -1;
		ongoing.contentIntent.send();
		ShadowLooper.idleMainLooper();
		assertNotNull(Host.nextStarted(main, MainActivity.class));
	}

	@Test
	public void userDisconnectStaysDownWhileAnUnexpectedDropReconnects() {
		Host.linkTerminal();
		main.findViewById(R.id.iv_disconnect).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 10 s idle gives time for any reconnect that would wrongly follow a user disconnect.
		// None may start, and the status returns to tap_to_connect.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(CtcService.running);
		assertFalse(terminal.isLinked());
		assertNull(Host.nextStarted(main, ConnectDialogActivity.class));
		assertEquals(main.getString(R.string.tap_to_connect), text(main, R.id.tv_connect_status));

		Host.linkTerminal();
		// Frames are counted before the drop. More than one new frame after reconnecting shows
		// that the app exchanged frames with the terminal again.
		int answered = terminal.frames().size();
		terminal.dropConnection();
		ShadowLooper.idleMainLooper();
		// An unexpected drop opens the connect dialog and stops the link's loop until the dialog
		// reconnects.
		Intent reconnect = Host.nextStarted(main, ConnectDialogActivity.class);
		assertNotNull(reconnect);
		assertFalse(service.bluetoothLink.running);
		Robolectric.buildActivity(ConnectDialogActivity.class, reconnect).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.runFor(1500);
		assertTrue(terminal.isLinked());
		assertTrue(CtcService.running);
		assertTrue(service.bluetoothLink.running);
		assertTrue(terminal.frames().size() > answered + 1);
	}

	@Test
	public void anUnexpectedDropUnderTwoStatusScreensOpensOneConnectDialog() {
		Host.linkTerminal();
		// A second status screen is open when the drop happens, but only the main screen may start
		// a connect dialog.
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		terminal.dropConnection();
		ShadowLooper.idleMainLooper();
		assertNotNull(Host.nextStarted(main, ConnectDialogActivity.class));
		assertNull(Host.nextStarted(device, ConnectDialogActivity.class));
	}

	@Test
	public void bluetoothTurnedOnFromTheStatusBarOpensPairingAndOffMarksTheLinkDown() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		// With the adapter off, tapping the status text must turn Bluetooth on and open the pair
		// screen.
		main.findViewById(R.id.tv_connect_status).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(adapter.isEnabled());
		assertNotNull(Host.nextStarted(main, PairActivity.class));

		Host.linkTerminal();
		// Turning Bluetooth off while linked must stop the service and reset the status text.
		adapter.disable();
		ShadowLooper.idleMainLooper();
		assertFalse(CtcService.running);
		assertFalse(terminal.isLinked());
		assertEquals(main.getString(R.string.tap_to_connect), text(main, R.id.tv_connect_status));
	}

	@Test
	public void pairScreenReportsAFailedConnection() {
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		pair.sendBroadcast(new Intent("com.ctc.bluetooth.le.ACTION_CONNECT_FAIL"));
		ShadowLooper.idleMainLooper();
		assertEquals("连接蓝牙设备失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pairScreenDoesNotScanWhenTheLocationRequestIsCancelled() {
		PairActivity pair = Robolectric.buildActivity(PairActivity.class).setup().get();
		// Empty arrays are what a cancelled permission request returns. The screen toasts that
		// scanning needs location and registers no LE callback.
		pair.onRequestPermissionsResult(0, new String[0], new int[0]);
		ShadowLooper.idleMainLooper();
		assertEquals("搜索蓝牙设备需要位置权限", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void receiveRequestGoesToTheTerminalAndTheCountdownHoldsTheButton() {
		// A frequency of 2 keeps the countdown short enough to finish within the 4000 ms wait
		// below.
		terminal.serviceFrequency = 2;
		// Out in the field the phone has no network, so the countdown runs in Beidou mode.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View receive = main.findViewById(R.id.btn_receive_msg);
		receive.performClick();
		// Before any link, the button only toasts a request to connect Bluetooth first.
		assertEquals("请先连接蓝牙设备！", ShadowToast.getTextOfLatestToast());
		Host.linkTerminal();
		CtcService.lastLocateTime = 0;
		receive.performClick();
		Host.runFor(500);
		byte[] request = terminal.frames().get(terminal.frames().size() - 1);
		// The loop walks back from the newest frame past text sentences starting with '$' to the
		// last binary frame, which is the receive request. Its bytes 5 to 7 are zero.
		for (int i = terminal.frames().size() - 1; request[0] == '$'; i--) {
			request = terminal.frames().get(i - 1);
		}
		assertArrayEquals(new byte[] {0, 0, 0}, Arrays.copyOfRange(request, 5, 8));
		assertEquals("已发起一次数据接收申请", ShadowToast.getTextOfLatestToast());

		assertTrue(receive.isEnabled());
		// Feedback $FKXX for TXSQ disables the button and starts a countdown above zero. When the
		// countdown reaches "0", the button is enabled again.
		terminal.push(terminal.binary("$FKXX", new byte[] {0, 'T', 'X', 'S', 'Q'}));
		assertTrue(Host.runUntil(() -> !receive.isEnabled(), 2000));
		assertTrue(Integer.parseInt(text(main, R.id.iv_countdown)) > 0);
		assertTrue(Host.runUntil(receive::isEnabled, 4000));
		assertEquals("0", text(main, R.id.iv_countdown));
	}

	@Test
	public void waitFeedbackWithANetworkHoldsNoCountdown() {
		// With a network no countdown runs in Beidou mode, so a wait must leave the next feedback shown.
		Host.linkTerminal();
		terminal.pushWait(30);
		assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("等待30秒"), 2000));
		// A countdown value of -1 means no countdown runs. A second wait after a BDFKI sentence
		// must still show its own toast.
		assertEquals(-1, (int) CtcService.countdownSeconds);
		terminal.push(TerminalStandIn.sentence("BDFKI,TXA,N,Y,0,0030"));
		terminal.pushWait(29);
		assertTrue(Host.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("等待29秒"), 2000));
		assertEquals(-1, (int) CtcService.countdownSeconds);
	}

	@Test
	public void softwareAndCardChecksStayInForce() {
		Host.linkTerminal();
		terminal.pushVersion("C01T08C26X");
		// The pushed version string must bring up the software-check error dialog.
		Host.runFor(300);
		assertTrue(dialogMessages().contains("软件较验出错，不能工作!"));

		for (int card : new int[] {0x1FFFFF, 300001}) {
			Host.prepare();
			terminal = TerminalStandIn.get();
			terminal.card = card;
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Host.linkTerminal();
			assertTrue(dialogMessages().contains(card == 300001 ? "号码匹配错误!" : "未读到IC卡信息！"));
		}
	}

	/** The messages of the dialogs shown so far. */
	private static List<String> dialogMessages() {
		// Collects the standard message view's text from every dialog shown so far. Dialogs
		// without that view are skipped.
		List<String> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			if (message != null) {
				messages.add(message.getText().toString());
			}
		}
		return messages;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
