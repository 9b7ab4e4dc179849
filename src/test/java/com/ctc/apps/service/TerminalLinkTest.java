package com.ctc.apps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.ctc.csmsv2bluetooth.ConnectDialogActivity;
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
		System.out.println("frames: " + terminal.frames().size());
	}
}
