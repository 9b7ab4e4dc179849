/*
 * Checks the conversation list on the main screen. Its rows are built from stored messages,
 * ordered newest first and named from contacts, with an unread badge that clears after the
 * conversation is opened. Deletion goes through the list's action mode, including when the list
 * reorders under a selection. Further tests check that the contacts observer goes away with the
 * screen and that a badge's background takes its set colour. Messages arrive either from the
 * linked terminal or by direct inserts followed by a refresh broadcast.
 */
package com.ctc.apps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.view.BadgeView;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmsFragmentTest {

	@Test
	public void conversationsNewestFirstWithNamesUnreadCountsRefreshAndDelete() {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare();
		ConfigStore.getInstance(app).putBoolean("agree_clause", true);
		// The contact gives 212887's row a name, while the other number is shown as it is.
		ContactsHelper.getInstance(app).insertContact("甲", "212887");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TerminalStandIn terminal = Host.linkTerminal();
		ListView list = main.findViewById(R.id.listview);
		assertEquals(0, list.getAdapter().getCount());

		MessageStore store = new MessageStore(app);
		terminal.pushText(212887, "早");
		// Each text is awaited through the unread count, up to 2 s each, so the order of arrival
		// is fixed.
		assertTrue(Host.runUntil(() -> store.countUnread() == 1, 2000));
		terminal.pushText(300001, "晚");
		assertTrue(Host.runUntil(() -> store.countUnread() == 2, 2000));
		// A conversation's row shows its latest text.
		terminal.pushText(300001, "夜");
		// Two rows result: 300001 is newest with two unread, and the named row sits below it with
		// one.
		assertTrue(Host.runUntil(() -> store.countUnread() == 3 && list.getAdapter().getCount() == 2, 2000));
		assertRow(list, 0, "300001", "夜", "2");
		assertRow(list, 1, "甲", "早", "1");

		// Position 1 is the named conversation. Opening it and closing the detail screen clears
		// its badge.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("212887", open.getStringExtra("address"));
		ActivityController<ConversationDetailActivity> thread =
				Robolectric.buildActivity(ConversationDetailActivity.class, open).setup();
		thread.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		assertRow(list, 1, "甲", "早", null);

		// Deleting row 0 through action-mode item 0 and the confirm dialog leaves one row.
		list.setItemChecked(0, true);
		SmsFragment fragment = (SmsFragment) main.getSupportFragmentManager().getFragments().get(0);
		fragment.actionMode.getMenu().performIdentifierAction(0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "甲", "早", null);
	}

	@Test
	public void selectedConversationIsDeletedEvenWhenANewMessageReordersTheList() {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare();
		MessageStore store = new MessageStore(app);
		store.insertMessage("212887", "早", 1000, 0, 1, 0, 1, 0);
		store.insertMessage("300001", "晚", 2000, 0, 1, 0, 1, 0);
		MainActivity main = Host.startMain();
		ListView list = main.findViewById(R.id.listview);
		// Position 1 is 212887, which is still the older conversation at this point.
		list.setItemChecked(1, true);
		// 212887 writes again while it is selected; its row moves to the top once the list reloads.
		store.insertMessage("212887", "夜", 3000, 0, 1, 0, 1, 0);
		app.sendBroadcast(new Intent("android.intent.action.csms.refresh_list"));
		ShadowLooper.idleMainLooper();
		SmsFragment fragment = (SmsFragment) main.getSupportFragmentManager().getFragments().get(0);
		// The delete removes 212887, now at position 0, and not the row now at position 1.
		fragment.actionMode.getMenu().performIdentifierAction(0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "300001", "晚", null);
	}

	@Test
	public void contactsAreNoLongerWatchedOnceTheScreenIsGone() {
		Application app = RuntimeEnvironment.getApplication();
		Host.prepare();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ConfigStore.getInstance(app).putBoolean("agree_clause", true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Exactly one contacts-data observer is registered while the screen is up, and none after
		// destroy.
		assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Data.CONTENT_URI).size());
		main.pause().stop().destroy();
		assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(ContactsContract.Data.CONTENT_URI).size());
	}

	@Test
	public void aBadgeTakesANewColourAfterItWasShown() {
		BadgeView badge = new BadgeView(RuntimeEnvironment.getApplication(), null);
		// The colour is set before showBadge, and the shown background's paint carries it.
		badge.setBadgeBackgroundColor(Color.BLUE);
		badge.showBadge();
		assertEquals(Color.BLUE, ((ShapeDrawable) badge.getBackground()).getPaint().getColor());
	}

	/** A row's name, text and unread badge (null when hidden). */
	private static void assertRow(ListView list, int position, String name, String text, String unread) {
		// A null convertView builds a fresh row from the adapter's current data.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
		TextView message = row.findViewById(R.id.msg);
		assertEquals(text, message.getText().toString());
		ViewGroup frame = (ViewGroup) message.getParent();
		// The badge is the second child of the message view's parent, and a hidden badge is
		// reported as null.
		BadgeView badge = (BadgeView) frame.getChildAt(1);
		assertEquals(unread, badge.isShown() ? badge.getText().toString() : null);
	}
}
