package com.ctc.apps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.ctc.csmsv2bluetooth.ConnectDialogActivity;
import com.ctc.csmsv2bluetooth.DeviceActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.PairActivity;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {
	private CtcService service;
	private TerminalStandIn terminal;
	private MainActivity main;

	@Before
	public void setUp() {
		service = Host.prepare();
		terminal = TerminalStandIn.get();
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree_clause", true);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void pairingFindsTheTerminalAndStartsTheLink() {
		ActivityController<PairActivity> pair = Robolectric.buildActivity(PairActivity.class).setup();
		pair.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) pair.get().findViewById(R.id.lv_remote_devices);
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		Intent dialog = Host.nextStarted(pair.get(), ConnectDialogActivity.class);
		assertTrue(pair.get().isFinishing());
		Robolectric.buildActivity(ConnectDialogActivity.class, dialog).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Host.runFor(3000);
		assertTrue(terminal.isLinked());
		assertTrue(CtcService.running);
		assertTrue(service.bluetoothLink.running2);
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
		View shown = ongoing.contentView.apply(service, null);
		assertEquals("212888", ((TextView) shown.findViewById(R.id.ic_address)).getText().toString());
		assertEquals(3, ((ProgressBar) shown.findViewById(R.id.beam3)).getProgress());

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

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
