/*
 * Drives the account screen against a linked TerminalStandIn. Account info and recharge frames
 * from the terminal set the service's arrears flag and the screen's fields. The bind dialog queues
 * a frame on the Bluetooth link, and the number is then looked for in the frames the terminal
 * received. Cached info comes from ConfigStore. setUp brings up the service, the main screen and
 * the link, and marks the account screen as on top. Numbers are matched as the low six bytes of
 * their big-endian value.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	private CtcService service;
	private MainActivity main;
	private TerminalStandIn terminal;
	private AccountActivity account;

	@Before
	public void setUp() {
		service = Host.prepare();
		main = Host.startMain();
		terminal = Host.linkTerminal();
		// The service asks for the top screen before notifying the bind message.
		Host.showOnTop(AccountActivity.class);
	}

	@Test
	public void accountReplyArrearsRechargeAndBind() {
		// Without a network the terminal's feedback starts the countdown.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		terminal.pushAccountInfo();
		Host.runFor(800);
		// The pushed account info leaves the user in arrears with 0.00 left.
		assertTrue(service.arrears);
		assertTrue(ShadowToast.showedToast("您已欠费"));
		open();
		assertEquals("已激活用户", text(R.id.tv_account_type));
		assertEquals("A1套餐", text(R.id.tv_plans_type));
		assertEquals("0.00元", text(R.id.tv_left));
		assertEquals("是", text(R.id.tv_arrears));
		assertEquals("否", text(R.id.tv_expired));

		// In arrears nothing is queued: the bind is refused with the arrears notice.
		bind("13912345678");
		assertTrue(ShadowToast.showedToast("您已欠费,不能再发送"));
		// The refused bind leaves the outbox empty.
		assertEquals(0, service.bluetoothLink.getOutboxSize());

		// The recharge notice resumes sending, so the bind now reaches the terminal.
		terminal.pushRechargeNotice();
		Host.runFor(800);
		assertFalse(service.arrears);
		assertTrue(ShadowToast.showedToast("您已充值可正常使用"));
		assertEquals("否", text(R.id.tv_arrears));
		assertEquals("100.00元", text(R.id.tv_left));
		bind("13912345678");
		Host.runFor(1500);
		// After the recharge the same bind is sent, and the number's six bytes reach the terminal.
		assertTrue(sent(six(13912345678L)));
		Button query = (Button) account.findViewById(R.id.btn_query);
		assertFalse(query.isEnabled());
		// The query button stays disabled, with its label counting down in seconds, while the bind
		// waits for its answer.
		assertTrue(query.getText().toString().matches("查询\\(\\d+s\\)"));

		terminal.pushBindResult("13912345678");
		Host.runFor(800);
		// The bind result fills in the bound number and enables unbind.
		assertEquals("13912345678", text(R.id.tv_number_binded));
		assertTrue(account.findViewById(R.id.btn_unbind).isEnabled());
	}

	@Test
	public void aBeamPollWhileTheBindIsWrittenLeavesTheBindFrameWhole() throws InterruptedException {
		terminal.pushAccountInfo();
		Host.runFor(800);
		terminal.pushRechargeNotice();
		Host.runFor(800);
		open();
		bind("13912345678");
		// The sender takes the bind and writes its two chunks 180 ms apart; the link's beam poll
		// comes in between.
		for (long end = System.currentTimeMillis() + 2000; service.bluetoothLink.getOutboxSize() > 0
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(2);
		}
		Thread.sleep(60);
		service.bluetoothLink.sendBsiCommand(0);
		Host.runFor(500);
		// sent() matches the six bytes only inside a single frame, so passing shows the poll did
		// not split them.
		assertTrue(sent(six(13912345678L)));
	}

	@Test
	public void cachedInfoNamesAndUnbind() {
		open();
		// With nothing cached, the query time reads as none.
		assertEquals("无", text(R.id.tv_queryTime));
		ConfigStore.getInstance(account).saveAccountInfo("99", "77", "3", "5.00", "0", "1", "2024-01-01",
				"2024-06-01 10:00:00");
		// The screen reads the cache when it opens, so it is finished and opened again to show the
		// saved values.
		account.finish();
		open();
		assertEquals("新用户", text(R.id.tv_account_type));
		assertEquals("星盒套餐", text(R.id.tv_plans_type));
		assertEquals("3条", text(R.id.tv_sms_sent));
		assertEquals("是", text(R.id.tv_expired));
		assertEquals("2024-06-01 10:00:00", text(R.id.tv_queryTime));

		// Unbinding binds 88888 and the card; the outbox keeps it, as it waits for the init sequence.
		account.findViewById(R.id.btn_unbind).performClick();
		assertEquals("发送解绑指令", ShadowToast.getTextOfLatestToast());
		byte[] frame = service.bluetoothLink.getOutbox().get(0).payload;
		// The unbind frame is read from the outbox rather than from the terminal, because it is
		// still queued.
		assertTrue(contains(frame, six(88888212888L)));
	}

	private void open() {
		Host.tapOthersItem(main, R.id.tv_others_account);
		// The tap only starts an intent, so the account screen is built from that intent here.
		account = Robolectric.buildActivity(AccountActivity.class, Host.nextStarted(main, AccountActivity.class))
				.setup().get();
	}

	private void bind(String number) {
		account.findViewById(R.id.btn_bind).performClick();
		// The latest dialog is the bind prompt; its positive button queues the bind, and the
		// looper is idled to run what the click posted.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.contact_address)).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String text(int id) {
		return ((TextView) account.findViewById(id)).getText().toString();
	}

	private boolean sent(byte[] part) {
		for (byte[] frame : terminal.frames()) {
			if (contains(frame, part)) {
				return true;
			}
		}
		return false;
	}

	private static byte[] six(long number) {
		// Keeps the long's eight big-endian bytes less the first two; 13912345678 is below 2^48,
		// so the six bytes hold the whole number.
		return Arrays.copyOfRange(ByteBuffer.allocate(8).putLong(number).array(), 2, 8);
	}

	private static boolean contains(byte[] frame, byte[] part) {
		// Slides a window over the frame; a part longer than the frame is never found.
		for (int i = 0; i + part.length <= frame.length; i++) {
			if (Arrays.equals(part, Arrays.copyOfRange(frame, i, i + part.length))) {
				return true;
			}
		}
		return false;
	}
}
