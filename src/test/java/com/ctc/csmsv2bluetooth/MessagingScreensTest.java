/*
 * Drives the compose screen, the conversation screen and the outbox against a terminal linked
 * through Host, checking what reaches the outbox of service.bluetoothLink, what MessageStore
 * records and the pending-message notification with id 4. setUp prepares the service, starts
 * MainActivity and links the terminal in that order, then opens a store on the service as context.
 * The terminal's pushes arrive asynchronously, so the tests poll with Host.runUntil or advance the
 * main looper before checking. confirm presses the positive button of the latest dialog, and
 * pickMenuItem taps an entry of the latest list dialog.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.model.Contact;
import com.ctc.apps.service.CtcService;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Composing, the conversation screen and the outbox, against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class MessagingScreensTest {
	private CtcService service;
	private TerminalStandIn terminal;
	private MainActivity main;
	private MessageStore store;

	@Before
	public void setUp() {
		service = Host.prepare();
		main = Host.startMain();
		terminal = Host.linkTerminal();
		store = new MessageStore(service);
	}

	@Test
	public void composeChecksTheInputAndQueuesForTheTerminal() {
		SendMsgActivity send = Robolectric.buildActivity(SendMsgActivity.class).setup().get();
		EditText to = send.findViewById(R.id.contacts_num);
		EditText text = send.findViewById(R.id.sms_content);
		View sendButton = send.findViewById(R.id.btn_send);
		// The card (level 3) carries 78 bytes: 1 is held back, and 14 more for a mobile recipient.
		text.setText(repeat("a", 70));
		// With the default recipient type, 78 − 1 − 14 leaves 63, so the 70 characters are cut to
		// 63.
		assertEquals(63, text.length());
		send.findViewById(R.id.send_msg_raidobutton_bd).performClick();
		text.setText(repeat("a", 70));
		// After switching to the other radio button the 14 bytes no longer apply: 78 − 1 − 70
		// leaves 7 in the counter.
		assertEquals("7", ((TextView) send.findViewById(R.id.limit_textview)).getText().toString());
		text.setText(" ");
		// Text of only whitespace disables the send button.
		assertFalse(sendButton.isEnabled());

		text.setText("你好");
		sendButton.performClick();
		assertEquals("请输入号码", ShadowToast.getTextOfLatestToast());
		to.setText("0123;");
		sendButton.performClick();
		assertEquals("号码格式错误", ShadowToast.getTextOfLatestToast());
		// All beams at zero means no signal, so sending is refused with the lock-signal toast
		// until beam 0 is set to 3.
		terminal.beams = new int[10];
		terminal.pushStatus();
		assertTrue(Host.runUntil(() -> !CtcService.hasSignal(false), 2000));
		sendButton.performClick();
		assertEquals(send.getString(R.string.please_lock_signal), ShadowToast.getTextOfLatestToast());
		terminal.beams[0] = 3;
		terminal.pushStatus();
		assertTrue(Host.runUntil(() -> CtcService.hasSignal(false), 2000));

		send.findViewById(R.id.btn_select_contacts).performClick();
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals("com.ctc.csmsv2bluetooth.intent.action.singlepick", pick.getAction());
		// Result code 2 with one picked contact fills the recipient field as name, colon, number
		// and a closing semicolon.
		shadowOf(send).receiveResult(pick, 2, new Intent().putExtra("picked_contacts",
				new ArrayList<>(Arrays.asList(new Contact("甲", "212887")))));
		assertEquals("甲:212887;", to.getText().toString());
		// A valid send queues one message, opens the conversation for the number with address type
		// 0, finishes the compose screen and, once idled, posts a notification counting one
		// waiting message.
		sendButton.performClick();
		assertEquals(1, service.bluetoothLink.getOutboxSize());
		assertEquals("你好", service.bluetoothLink.getOutbox().get(0).content);
		Intent thread = Host.nextStarted(send, ConversationDetailActivity.class);
		assertEquals("212887", thread.getStringExtra("address"));
		assertEquals(0, thread.getIntExtra("addressType", -1));
		assertTrue(send.isFinishing());
		ShadowLooper.idleMainLooper();
		assertEquals("1条待发信息", notification(4).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void composeSendsOnceAfterTheDraftQuestionIsCancelled() {
		SendMsgActivity send = Robolectric.buildActivity(SendMsgActivity.class).setup().get();
		send.findViewById(R.id.send_msg_raidobutton_bd).performClick();
		((EditText) send.findViewById(R.id.contacts_num)).setText("212887");
		((EditText) send.findViewById(R.id.sms_content)).setText("你好");
		// Going home with unsent text asks about the draft.
		send.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The question's first button, 取消, only closes it.
		confirm();
		send.findViewById(R.id.btn_send).performClick();
		assertEquals(1, service.bluetoothLink.getOutboxSize());
	}

	@Test
	public void openConversationLeavesOtherContactsAloneAndItsDraftInTheInput() {
		// Drafts exist for two addresses, but only 212887's thread is opened, and it holds one
		// stored message.
		store.updateDraft("212887", "未完", 0);
		store.updateDraft("300001", "另稿", 0);
		store.insertMessage("212887", "早", 1000, 0, 1, 0, 1, 0);
		ConversationDetailActivity thread = open("212887", "甲", 0).get();
		ListView list = thread.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		// A text from 300001 raises the unread count to one; the extra second lets any late update
		// run, and the open thread must still show only its own message.
		terminal.pushText(300001, "晚");
		assertTrue(Host.runUntil(() -> store.countUnread() == 1, 2000));
		Host.runFor(1000);
		assertEquals(1, store.countUnread().intValue());
		assertEquals(1, list.getAdapter().getCount());
		thread.findViewById(R.id.btn_send).performClick();
		assertEquals(1, service.bluetoothLink.getOutboxSize());
		// Sending from the thread queues its draft, while 300001's draft stays stored as a type 3
		// row.
		assertTrue(store.getMessagesByAddress("300001", 0).stream().anyMatch(m -> m.getType() == 3));
	}

	@Test
	public void sentMessageFollowsFeedbackAndReceiptAndIsResentAfterFailing() {
		ConversationDetailActivity thread = open("13800138000", "乙", 2).get();
		EditText input = thread.findViewById(R.id.sms_content);
		input.setText("晚上好");
		thread.findViewById(R.id.btn_send).performClick();
		// The input is cleared as soon as the message is queued.
		assertEquals("", input.getText().toString());
		// The queue runs once the terminal names its next slot (the app's own delaySending).
		terminal.pushWait(1);
		assertTrue(Host.runUntil(() -> status("13800138000", 2, 0) == 2, 5000));
		assertEquals("晚上好", store.getMessagesByAddress("13800138000", 2).get(0).getBody());
		// Delivered: the receipt echoes the message's number, the first the app has given out.
		terminal.pushReceipt(9, 1, 0x0B);
		// The receipt moves the message from status 2 to 4, and its row then shows the received
		// icon.
		assertTrue(Host.runUntil(() -> status("13800138000", 2, 0) == 4, 3000));
		ImageView icon = row(thread, 0).findViewById(R.id.iv_status_icon);
		assertEquals(R.drawable.icon_success_received, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// With feedback set to 1 the second message ends in status 3; tapping its icon and
		// confirming puts it back in the outbox and leaves one stored message for the number.
		terminal.feedback = 1;
		input.setText("明天见");
		thread.findViewById(R.id.btn_send).performClick();
		// The next slot comes one card period (60 s) after the last send.
		ShadowLooper.idleMainLooper(62, TimeUnit.SECONDS);
		assertTrue(Host.runUntil(() -> status("13800138000", 2, 1) == 3, 5000));
		row(thread, 1).findViewById(R.id.iv_status_icon).performClick();
		confirm();
		assertEquals(1, store.getMessagesByAddress("13800138000", 2).size());
		assertEquals("明天见", service.bluetoothLink.getOutbox().get(0).content);
	}

	@Test
	public void conversationShowsTheThreadRepliesAndKeepsTheDraft() {
		// A text sent to 212887 through the service centre 30 minutes ago.
		terminal.pushMessage(2093101, centreText(212887, 30, "早上好"));
		assertTrue(Host.runUntil(() -> !store.getMessagesByAddress("212887", 0).isEmpty(), 2000));
		ActivityController<ConversationDetailActivity> controller = open("212887", "甲", 0);
		ConversationDetailActivity thread = controller.get();
		assertEquals("甲", ((TextView) thread.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(1, ((ListView) thread.findViewById(R.id.listview)).getAdapter().getCount());
		EditText input = thread.findViewById(R.id.sms_content);
		input.setText("收到");
		// Tapping the connection status must not send the input; only the send button queues it.
		thread.findViewById(R.id.tv_connect_status).performClick();
		assertEquals(0, service.bluetoothLink.getOutboxSize());
		thread.findViewById(R.id.btn_send).performClick();
		assertEquals(1, service.bluetoothLink.getOutboxSize());

		// A long press opens a list dialog: entry 1 forwards the message to the compose screen
		// with send_type 1, and entry 3 shows details where the sent time sorts before the
		// received time.
		row(thread, 0).findViewById(R.id.conversation_item_layout).performLongClick();
		pickMenuItem(1);
		Intent forward = Host.nextStarted(thread, SendMsgActivity.class);
		assertEquals("早上好", ((Message2) forward.getSerializableExtra("message")).getBody());
		assertEquals(1, forward.getIntExtra("send_type", 0));
		row(thread, 0).findViewById(R.id.conversation_item_layout).performLongClick();
		pickMenuItem(3);
		Dialog detail = ShadowDialog.getLatestDialog();
		String sentAt = ((TextView) detail.findViewById(R.id.tv_sent_time)).getText().toString();
		String receivedAt = ((TextView) detail.findViewById(R.id.tv_received_time)).getText().toString();
		assertTrue(sentAt + " before " + receivedAt, sentAt.compareTo(receivedAt) < 0);

		// Text left in the input when the thread is destroyed is saved and shown again when the
		// thread is reopened.
		input.setText("未完");
		controller.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		thread = open("212887", "甲", 0).get();
		assertEquals("未完", ((EditText) thread.findViewById(R.id.sms_content)).getText().toString());
		assertEquals(1, ((ListView) thread.findViewById(R.id.listview)).getAdapter().getCount());

		// Entry 2 followed by the delete button and confirmation leaves a type 3 row first for the
		// address and closes the thread.
		row(thread, 0).findViewById(R.id.conversation_item_layout).performLongClick();
		pickMenuItem(2);
		thread.findViewById(R.id.delete).performClick();
		confirm();
		assertEquals(3, store.getMessagesByAddress("212887", 0).get(0).getType());
		assertTrue(thread.isFinishing());
	}

	@Test
	public void outboxListsAndDeletesWhatWaitsAndHoldsBackExit() {
		ConversationDetailActivity thread = open("212887", "甲", 0).get();
		EditText input = thread.findViewById(R.id.sms_content);
		input.setText("一");
		thread.findViewById(R.id.btn_send).performClick();
		input.setText("二");
		thread.findViewById(R.id.btn_send).performClick();
		// Idles so the notification counting both waiting messages is posted.
		ShadowLooper.idleMainLooper();
		Notification waiting = notification(4);
		assertEquals("2条待发信息", waiting.extras.getString(Notification.EXTRA_TEXT));

		// While messages wait, back asks first, and confirming only shows a toast; the activity
		// stays open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm();
		assertEquals("有待发信息，请保持有信号等待发送完成", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// The outbox is built from the intent saved in the notification's content intent, as a tap
		// on it would open it.
		Intent opened = shadowOf(waiting.contentIntent).getSavedIntent();
		OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class, opened).setup().get();
		ListView list = outbox.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("212887", ((TextView) first.findViewById(R.id.outbox_name)).getText().toString());
		assertEquals("一", ((TextView) first.findViewById(R.id.outbox_content)).getText().toString());
		// Each delete drops one row and updates the notification, which is removed when none are
		// left; back then lets the activity finish.
		first.findViewById(R.id.delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("1条待发信息", notification(4).extras.getString(Notification.EXTRA_TEXT));
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(notification(4));

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		confirm();
		assertTrue(main.isFinishing());
	}

	private int status(String address, int type, int index) {
		List<Message2> thread = store.getMessagesByAddress(address, type);
		// Returns −9 while the message is not stored yet, so runUntil keeps polling instead of
		// failing on a missing index.
		return thread.size() > index ? thread.get(index).getStatus() : -9;
	}

	/**
	 * Builds the conversation screen with the address, name and addressType extras and takes it
	 * through setup.
	 */
	private ActivityController<ConversationDetailActivity> open(String address, String name, int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetailActivity.class)
				.putExtra("address", address).putExtra("name", name).putExtra("addressType", type);
		return Robolectric.buildActivity(ConversationDetailActivity.class, intent).setup();
	}

	private static View row(ConversationDetailActivity thread, int position) {
		ListView list = thread.findViewById(R.id.listview);
		// Builds a fresh row view from the adapter so clicks reach that row's own views.
		return list.getAdapter().getView(position, null, list);
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void pickMenuItem(int which) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Taps the entry through the dialog's list with no view, using the same number as position
		// and id.
		menu.getListView().performItemClick(null, which, which);
	}

	private Notification notification(int id) {
		// Returns null when no notification with that id is posted.
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** A 1F packet (sub-type B3, type 0) relaying a text from sender, sent minutesAgo. */
	static byte[] centreText(long sender, int minutesAgo, String text) {
		byte[] words = text.getBytes(Charset.forName("GB2312"));
		byte[] content = new byte[15 + words.length];
		content[0] = 0x1F;
		content[3] = 5;
		content[4] = (byte) 0xB3;
		content[6] = (byte) (minutesAgo >> 8);
		content[7] = (byte) minutesAgo;
		for (int i = 0; i < 6; i++) {
			content[13 - i] = (byte) (sender >> (8 * i));
		}
		content[14] = (byte) words.length;
		System.arraycopy(words, 0, content, 15, words.length);
		return content;
	}

	private static String repeat(String s, int n) {
		// Builds the string by appending s n times, so n of zero or less gives an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
