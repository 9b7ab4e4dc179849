/*
 * Follows one message from the conversation screen to the network in auto mode. The
 * TerminalStandIn reports mode 2 and a centre address on a local GatewayStandIn. The send waits
 * through the countdown and must then reach the gateway as an escaped UDP datagram, not as a frame
 * to the terminal. The service's static deviceStatus and countdownSeconds show when each step has
 * taken effect.
 */
package com.ctc.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.GatewayStandIn;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkRouteTest {

	@Test
	public void inAutoModeMessagesGoEscapedByUdpToTheAddressTheTerminalReported() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare();
		// INTERNET is an install-time permission, which a phone grants.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		ConfigStore.getInstance(app).putBoolean("agree_clause", true);
		Robolectric.buildActivity(MainActivity.class).setup();
		TerminalStandIn terminal = Host.linkTerminal();
		try (GatewayStandIn gateway = new GatewayStandIn()) {
			terminal.pushMode(2);
			terminal.pushCentre("127.0.0.1", gateway.port(), 0xFFFFFF);
			// The reported centre is in use only once the device status carries the gateway's
			// port.
			assertTrue(Host.runUntil(() -> CtcService.deviceStatus.port == gateway.port(), 2000));
			assertEquals(2, CtcService.deviceStatus.txmsMode);

			Intent intent = new Intent(app, ConversationDetailActivity.class)
					.putExtra("address", "212887").putExtra("name", "甲").putExtra("addressType", 0);
			ConversationDetailActivity thread = Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup().get();
			((EditText) thread.findViewById(R.id.sms_content)).setText("a\\b");
			thread.findViewById(R.id.btn_send).performClick();
			// Frames already sent are counted so that only frames sent after the click are checked
			// below.
			int frames = terminal.frames().size();
			// The terminal names its next slot; in auto mode the countdown runs first.
			terminal.pushWait(1);
			assertTrue(Host.runUntil(() -> CtcService.countdownSeconds >= 0, 2000));
			// Sixty-two seconds of main-looper time run the countdown out so the message goes.
			ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
			assertTrue(Host.runUntil(() -> !gateway.datagrams().isEmpty(), 3000));
			String sent = new String(gateway.datagrams().get(0), "ISO-8859-1");
			// The datagram holds the backslash doubled, so escaping happened on the network path.
			assertTrue(sent.contains("a\\\\b"));
			// No frame sent to the terminal after the click holds the text, so the message did not
			// also go over the link.
			for (byte[] frame : terminal.frames().subList(frames, terminal.frames().size())) {
				assertFalse(new String(frame, "ISO-8859-1").contains("a\\b"));
			}
		}
	}
}
