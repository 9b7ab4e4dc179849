/*
 * Robolectric tests push settings echoes from a linked TerminalStandIn and check where each value
 * lands. Some land in the static CtcService.deviceStatus and some in the ConfigStore. The test
 * also checks how the settings screen displays them. Host.runFor(800) gives the service time to
 * handle every pushed frame before any assertion. The second test checks the echo branches that
 * must leave stored values alone: a centre frame carrying the 0xffffff address and an empty preset
 * text.
 */
package com.ctc.apps.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.ctc.apps.view.ShSwitchView;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.SettingsActivity;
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

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsEchoTest {
	private ConfigStore store;
	private MainActivity main;
	private TerminalStandIn terminal;

	@Before
	public void setUp() {
		Host.prepare();
		store = ConfigStore.getInstance(RuntimeEnvironment.getApplication());
		main = Host.startMain();
		// The link is made in setUp, so its own echo has already been handled when each test
		// starts.
		terminal = Host.linkTerminal();
	}

	@Test
	public void terminalSettingsAreStoredAndShownBySettings() {
		terminal.pushCentre("127.0.0.1", 9000, 212887);
		terminal.pushMode(2);
		terminal.pushPresetText(1, "被困求救");
		terminal.pushPresetText(2, "一切平安");
		// $WZCOT sets the track report to commander 212887 every 120 s, and $WZSET sets the
		// continuous report to address 212999 every 300 s.
		terminal.pushReportConfig("$WZCOT", 212887, 120);
		terminal.pushReportConfig("$WZSET", 212999, 300);
		terminal.pushReportFlags(true, false, 1);
		Host.runFor(800);
		assertEquals("127.0.0.1", CtcService.deviceStatus.ip);
		assertEquals(9000, CtcService.deviceStatus.port);
		assertEquals(2, store.getTxmsMode());
		assertEquals(1, CtcService.deviceStatus.hzData);
		// Preset 2 is stored as the safe content, and preset 1 as the SOS content, shown at
		// tv_sos_content below.
		assertEquals("一切平安", store.getDecryptedString(main.getString(R.string.key_safeContent), ""));

		Host.tapOthersItem(main, R.id.tv_others_settings);
		// The settings screen is built from the intent that the "others" tap started, so it reads
		// the values stored above.
		Activity settings = Robolectric.buildActivity(SettingsActivity.class,
				Host.nextStarted(main, SettingsActivity.class)).setup().get();
		assertEquals("被困求救", text(settings, R.id.tv_sos_content));
		assertEquals("指挥机：212887，频度：120秒", text(settings, R.id.tv_track_report_param));
		assertEquals("报位地址：212999，频度：300秒", text(settings, R.id.tv_continue_report_param));
		// After the flags push (true, false, 1), the test expects both report switches on.
		assertTrue(((ShSwitchView) settings.findViewById(R.id.switch_track_report)).isOn());
		assertTrue(((ShSwitchView) settings.findViewById(R.id.switch_continue_location_report)).isOn());
	}

	@Test
	public void echoBranchesKeepWhatTheyMustNotOverwrite() {
		// The link's own echo: report frequency, and the SOS numbers without the empty ones.
		assertEquals(60, CtcService.deviceStatus.reportFrequency);
		// Values from the link's own echo: frequency 60 and a single SOS number, because empty
		// numbers are left out of the set.
		assertEquals(Collections.singleton("13800138000"), store.getStringSet(main.getString(R.string.key_sos_contacts)));
		String sos = store.getDecryptedString(main.getString(R.string.key_sosContent), "");
		// The commander is set locally first, so the test can check that a centre echo with
		// address 0xffffff does not replace it.
		store.setCommanderId(212887);
		terminal.pushReportAddress(212999);
		terminal.pushCentre("127.0.0.1", 9000, 0xffffff);
		terminal.pushPresetText(1, "");
		// The pushed report address is stored. The commander and the SOS content from preset 1
		// must stay as they were, because the incoming preset is empty.
		Host.runFor(800);
		assertEquals(212999, store.getReportAddress());
		assertEquals(212887, store.getCommanderId());
		assertEquals(sos, store.getDecryptedString(main.getString(R.string.key_sosContent), ""));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
