/*
 * Robolectric tests feed frames from a TerminalStandIn into the running CtcService and check what
 * the app does with them. Each setUp prepares the service, starts the main screen and links the
 * terminal, in that order, and opens a MessageStore for reading results. Host.runUntil polls a
 * condition up to a time limit, because the work triggered by a frame finishes asynchronously. The
 * tests cover a text's storage, acknowledgement, notification, badge, ringtone, vibration and
 * speech. They also cover how content is told apart by its first bytes, how arrears stop and
 * resume sending, and announcing with no app task listed.
 */
package com.ctc.apps.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.TextView;

import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.util.RingtonePlayer;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Frames the terminal relays to the app: messages, positions, receipts and account notices. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
	/**
	 * Saved in settings as the receiving ringtone; the player's data source must equal this URI.
	 */
	private static final String RINGTONE = "content://media/internal/audio/media/7";
	private Application app;
	private CtcService service;
	private TerminalStandIn terminal;
	private MainActivity main;
	private MessageStore store;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Host.prepare returns the service, so tests can read its arrears flag and its link's
		// outbox.
		service = Host.prepare();
		main = Host.startMain();
		terminal = Host.linkTerminal();
		store = new MessageStore(app);
	}

	@Test
	public void messageIsStoredAcknowledgedAndAnnounced() {
		ConfigStore settings = ConfigStore.getInstance(app);
		settings.putBoolean(app.getString(R.string.key_msg_silence), false);
		settings.putEncryptedString(app.getString(R.string.key_smsRingtoneOfReceiving), RINGTONE);
		settings.putBoolean(app.getString(R.string.key_voice_broadcast), true);
		// The frame count is taken before the push, so frames.get(frames) later is the first frame
		// the app sends in answer: the acknowledgement.
		int frames = terminal.frames().size();
		terminal.pushText(212887, "你好");
		// Speech comes last, after the notification, the ringtone and the vibration.
		assertTrue(Host.runUntil(() -> !ShadowLog.getLogsForTag("SpeechSynthesizer").isEmpty(), 2000));

		Message2 received = store.getMessagesByAddress("212887", 0).get(0);
		assertEquals("你好", received.getBody());
		assertEquals(1, received.getType());
		assertEquals(0, received.getRead());
		byte[] ack = terminal.frames().get(frames);
		// Bytes 5 to 7 of the acknowledgement hold the sender's address in big-endian order:
		// 0x03*65536 + 0x3F*256 + 0x97 = 196608 + 16128 + 151 = 212887.
		assertArrayEquals(new byte[] {0x03, 0x3F, (byte) 0x97}, Arrays.copyOfRange(ack, 5, 8));
		// Id 1 is the incoming-message notification. With one sender, its title is the address and
		// its text is the body.
		assertEquals("212887", notification(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("你好", notification(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("1", ((TextView) main.findViewById(R.id.fixed_bottom_navigation_badge)).getText().toString());
		MediaPlayer player = ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player");
		assertEquals(DataSource.toDataSource(app, Uri.parse(RINGTONE)), shadowOf(player).getDataSource());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals("speak: 收到来自:二一二八八七的新信息，内容为：你好",
				ShadowLog.getLogsForTag("SpeechSynthesizer").get(0).msg);

		// Tapping the notification while it names a single sender opens that conversation, with
		// the address as an extra.
		send(notification(1).contentIntent);
		assertEquals("212887", Host.nextStarted(main, ConversationDetailActivity.class).getStringExtra("address"));
		terminal.pushText(212886, "在吗");
		terminal.pushText(212887, "回话");
		// After a second sender, the notification aggregates. The text counts 3 messages, the
		// first plus two new ones, and the title counts 2 contacts.
		assertTrue(Host.runUntil(() -> "3条新信息".equals(notification(1).extras.getString(Notification.EXTRA_TEXT)), 2000));
		assertEquals("2个联系人", notification(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("3", ((TextView) main.findViewById(R.id.fixed_bottom_navigation_badge)).getText().toString());
		// With more than one contact, the tap opens the main screen instead of a conversation.
		send(notification(1).contentIntent);
		assertEquals(MainActivity.class.getName(), Host.nextStarted(main, MainActivity.class).getComponent().getClassName());
	}

	@Test
	public void contentKindsAreToldApartByTheirFirstBytes() {
		// Another user's position (A4 A4 A5): time, longitude and latitude in base-100 digits.
		terminal.pushMessage(212887, new byte[] {(byte) 0xA4, (byte) 0xA4, (byte) 0xA5, 1, 24, 5, 1, 8, 0, 0,
				116, 39, 12, 34, 39, 90, 74, 56, 0, 0, 0, 0, 0, 0});
		// A text relayed by the service centre (1F, B3), sent 30 minutes ago; then the same packet again.
		byte[] relayed = {0x1F, 0, 0, 5, (byte) 0xB3, 0, 0, 30, 0, 0, 0, 3, 0x3F, (byte) 0x97, 2, (byte) 0xC4, (byte) 0xE3};
		terminal.pushMessage(2093101, relayed);
		// Bytes 11 to 13 of the relayed packet carry 3, 0x3F and 0x97, which is 212887, so the
		// text is filed under that address even though it arrives from 2093101.
		assertTrue(Host.runUntil(() -> !store.getMessagesByAddress("212887", 0).isEmpty(), 2000));
		// The duplicate is pushed after the first copy is stored; the thread below must still hold
		// only one message.
		terminal.pushMessage(2093101, relayed);
		// The terminal's own receipt (E8) with its result.
		terminal.pushMessage(212887, new byte[] {(byte) 0xE8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x04});
		// The receipt's last byte, 0x04, is expected to produce the send-success toast.
		assertTrue(Host.runUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()), 2000));

		MessageStore.Location position = store.getLocationsByType(2, 5).get(0);
		assertEquals("212887", position.address);
		// Longitude is whole degrees followed by base-100 digit pairs: 116 + 39/100 + 12/10^4 +
		// 34/10^6 = 116.391234. Latitude 39, 90, 74, 56 gives 39.907456 in the same way.
		assertEquals(116.391234, position.lng, 1e-6);
		assertEquals(39.907456, position.lat, 1e-6);
		List<Message2> thread = store.getMessagesByAddress("212887", 0);
		assertEquals(1, thread.size());
		assertEquals("你", thread.get(0).getBody());
		// Byte 7 of the relayed packet is 30, so the sent time is 30 minutes before the stored
		// date, within 2000 ms.
		assertEquals(30 * 60000, thread.get(0).getDate() - thread.get(0).getDateSent(), 2000);
	}

	@Test
	public void arrearsPauseSendingAndAnAccountReplyInGoodStandingResumesIt() {
		// Once arrears are set, a record enqueued on the link is refused with a toast and nothing
		// reaches the outbox.
		terminal.pushReceipt(3, 0, 0x01);
		assertTrue(Host.runUntil(() -> service.arrears, 2000));
		service.bluetoothLink.enqueueRecordWithSuffix("甲", 212887, "你好", 0, false);
		ShadowLooper.idleMainLooper();
		assertEquals("您已欠费,不能再发送", ShadowToast.getTextOfLatestToast());
		assertEquals(0, service.bluetoothLink.getOutboxSize());

		byte[] reply = "1,1,5,100,0,0,20240101".getBytes();
		// The reply is laid out as 0x1F at 0, 4 at 3, 0xB3 at 4, 11 at 5, the reply length at 14
		// and the ASCII reply from 15 on. The array size is 15 plus the reply length.
		byte[] content = new byte[15 + reply.length];
		content[0] = 0x1F;
		content[3] = 4;
		content[4] = (byte) 0xB3;
		content[5] = 11;
		content[14] = (byte) reply.length;
		System.arraycopy(reply, 0, content, 15, reply.length);
		terminal.pushMessage(2093101, content);
		// This reply must clear the service flag and the stored arrears setting, and leave the
		// link waiting.
		assertTrue(Host.runUntil(() -> !service.arrears, 2000));
		assertTrue(service.bluetoothLink.waiting);
		assertFalse(ConfigStore.getInstance(app).isArrears());
	}

	@Test
	public void messageIsAnnouncedWhenThePhoneListsNoTaskOfTheApp() {
		// The app's task was removed from the recent screens; the service runs on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		terminal.pushText(212887, "你好");
		assertTrue(Host.runUntil(() -> notification(1) != null, 2000));
		assertEquals("你好", notification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	private Notification notification(int id) {
		// Returns null until a notification with this id is posted, which the runUntil condition
		// in the last test relies on.
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static void send(PendingIntent tap) {
		try {
			// A cancelled intent is rethrown unchecked. The idle afterwards lets the started
			// activity be recorded for Host.nextStarted.
			tap.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		ShadowLooper.idleMainLooper();
	}
}
