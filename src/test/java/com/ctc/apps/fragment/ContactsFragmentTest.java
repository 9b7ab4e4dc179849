/*
 * Drives the contact screens end to end under Robolectric: the contacts tab of MainActivity, the
 * new and edit dialogs, the photo and contact pickers, and the conversation list's name lookup.
 * Contacts are written through ContactsHelper or the dialogs, then read back through the list
 * adapters and the contacts provider. Lists reload asynchronously after provider changes, so
 * assertions on reloaded data go through await, which alternates sleeping with draining the main
 * looper. contactsTab stores the activity in main, so tests that use main must call it first.
 */
package com.ctc.apps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.model.Contact;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.SelectContactsActivity;
import com.ctc.csmsv2bluetooth.SelectPhotoActivity;
import com.ctc.csmsv2bluetooth.SendMsgActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The contacts jobs driven from their screens over the stand-in contacts provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
	private Application app;
	private ContactsHelper helper;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		// Both grants are needed before any test reads or writes the contacts provider.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		helper = ContactsHelper.getInstance(app);
	}

	@Test
	public void contactsTabSortsByPinyinJumpsByLetterSearchesAndFollowsTheProvider() throws Exception {
		helper.insertContact("张三", "212887");
		helper.insertContact("Amy", "13800138000");
		helper.insertContact("123", "300");
		ContactsFragment fragment = contactsTab();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.lv_contacts);
		// Latin and Chinese names sort together by pinyin, so Amy comes before 张三 (zhang), and a
		// name starting with a digit goes last.
		assertEquals("[Amy, 张三, 123]", names(list));

		View bar = fragment.getView().findViewById(R.id.quickSideBarView);
		// A touch five sixths of the way down the bar lands on its "#" section, and the list jumps
		// to position 2, the 123 row.
		float y = bar.getHeight() * 2.5f / 3;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		assertEquals("#", ((TextView) ((ViewGroup) fragment.getView().findViewById(R.id.quickSideBarTipsView))
				.getChildAt(0)).getText().toString());
		assertEquals(2, list.getSelectedItemPosition());

		EditText search = (EditText) ((ViewGroup) fragment.getView().findViewById(R.id.search_bar)).getChildAt(0);
		// The filter matches pinyin initials, so zs finds 张三, and it matches number prefixes, so
		// 1380 finds Amy.
		search.setText("zs");
		assertEquals("[张三]", names(list));
		search.setText("1380");
		assertEquals("[Amy]", names(list));
		search.setText("");

		helper.insertContact("李四", "212888");
		// A contact inserted while the tab is open reaches the list only after the asynchronous
		// reload; 李四 (li) then sorts between Amy and 张三.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 4;
			}
		});
		assertEquals("[Amy, 李四, 张三, 123]", names(list));
	}

	@Test
	public void newButtonChecksTheInputAndAddsABeidouContact() throws Exception {
		contactsTab();
		main.findViewById(R.id.btn_new).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.name);
		EditText number = (EditText) dialog.findViewById(R.id.contact_address);
		View save = dialog.findViewById(R.id.save);
		// Each refused save shows its own toast: for an empty name, for a number above 2097151,
		// and for a number containing a non-digit.
		save.performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		name.setText("王五");
		number.setText("2097152");
		save.performClick();
		assertEquals("北斗号不能大于2097151", ShadowToast.getTextOfLatestToast());
		number.setText("212-88");
		save.performClick();
		assertEquals("请输入正确的号码", ShadowToast.getTextOfLatestToast());
		number.setText("0210887");
		save.performClick();
		// 0210887 is refused without a toast being asserted here, so only the still-open dialog is
		// checked.
		assertTrue(dialog.isShowing());
		number.setText("212887");
		save.performClick();
		assertFalse(dialog.isShowing());
		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL }, null, null, null);
		assertTrue(c.moveToFirst());
		// The saved number is stored with phone type 0, the custom type, and the label 北斗; the
		// count of 1 shows that the refused attempts stored nothing.
		assertEquals("王五|212887|0|北斗", c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2) + "|" + c.getString(3));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void rowEditsNameAndPhotoThenDeletesTheContact() throws Exception {
		long id = helper.insertContact("张三", "212887");
		final ListView list = (ListView) contactsTab().getView().findViewById(R.id.lv_contacts);
		list.getChildAt(0).findViewById(R.id.btn_edit_contact).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("张三丰");
		// Tapping the photo starts the picker, which is then built from the captured intent so its
		// result can be fed back.
		dialog.findViewById(R.id.iv_contact_photo).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		Activity photos = Robolectric.buildActivity(SelectPhotoActivity.class, pick).setup().get();
		GridView grid = (GridView) photos.findViewById(R.id.grid_photos);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The dialog's default picture is no choice: picking it would store it as a photo.
			assertFalse(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).containsValue(R.drawable.ic_contact_photo));
		}
		// Position 1 picks the second bundled picture, and the picker finishes at once.
		grid.performItemClick(null, 1, 1);
		assertTrue(photos.isFinishing());
		// receiveResult delivers the picker's result to MainActivity as if the picker had returned
		// to it.
		shadowOf(main).receiveResult(pick, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		dialog.findViewById(R.id.save).performClick();
		// Waits until the reloaded row carries both the new name and a photo id.
		await(new Callable<Boolean>() {
			public Boolean call() {
				Contact c = (Contact) list.getAdapter().getItem(0);
				return "张三丰".equals(c.name) && c.photoId != 0;
			}
		});
		assertTrue(helper.loadPhoto(id) != null);

		list.getChildAt(0).findViewById(R.id.btn_delete_contact).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs at most ten main-looper tasks, one at a time, and stops as soon as the adapter is
		// empty.
		for (int i = 0; i < 10 && list.getAdapter().getCount() != 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// The list is told of the removal at once, before the provider's reload arrives.
		assertEquals(0, list.getCount());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		// An empty RawContacts table shows that the delete removes the whole contact, not only its
		// phone row.
		Cursor c = app.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickerReturnsPickedContactsToTheSendScreen() throws Exception {
		helper.insertContact("Amy", "13800138000");
		helper.insertContact("张三", "13900139000");
		SendMsgActivity send = Robolectric.buildActivity(SendMsgActivity.class).setup().get();
		send.findViewById(R.id.btn_select_contacts).performClick();
		Intent pick = shadowOf(send).getNextStartedActivity();
		// Checks that the intent resolves to SelectContactsActivity, so the picker built from it
		// is the one the send screen would open.
		assertEquals(SelectContactsActivity.class.getName(),
				app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		Activity picker = picker(new Intent(pick));
		ListView list = (ListView) picker.findViewById(R.id.lv_contacts);
		// With the action of pick, a tap on row 1 returns 张三 at once and finishes the picker; the
		// send screen shows it as name:number followed by a semicolon.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(picker.isFinishing());
		shadowOf(send).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("张三:13900139000;", ((TextView) send.findViewById(R.id.contacts_num)).getText().toString());

		// The multipick action keeps the picker open across taps; the back key returns the checked
		// contacts, Amy then 张三, under "picked_contacts".
		picker = picker(new Intent("com.ctc.csmsv2bluetooth.intent.action.multipick"));
		list = (ListView) picker.findViewById(R.id.lv_contacts);
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		List<Contact> picked = (List<Contact>) shadowOf(picker).getResultIntent().getSerializableExtra("picked_contacts");
		assertEquals("Amy 张三", picked.get(0).name + " " + picked.get(1).name);

		// A search that shortens the list drops the checks made on the longer one.
		picker = picker(new Intent("com.ctc.csmsv2bluetooth.intent.action.multipick"));
		list = (ListView) picker.findViewById(R.id.lv_contacts);
		// Checks 张三 at row 1 before the search.
		list.performItemClick(list.getChildAt(1), 1, 1);
		((EditText) ((ViewGroup) picker.findViewById(R.id.search_bar)).getChildAt(0)).setText("amy");
		// Draining the looper lets the filter publish the shortened list before row 0 is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picked = (List<Contact>) shadowOf(picker).getResultIntent().getSerializableExtra("picked_contacts");
		assertEquals(1, picked.size());
		assertEquals("Amy", picked.get(0).name);
	}

	private Activity picker(Intent intent) throws Exception {
		final Activity picker = Robolectric.buildActivity(SelectContactsActivity.class, intent).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Both inserted contacts must be laid out as child views before a test can tap
				// them through getChildAt.
				return ((ListView) picker.findViewById(R.id.lv_contacts)).getChildCount() == 2;
			}
		});
		return picker;
	}

	@Test
	public void conversationRowsShowTheContactNameOfKnownNumbers() throws Exception {
		helper.insertContact("张三", "212887");
		MessageStore store = new MessageStore(app);
		store.insertMessage("212887", "你好", 2000, 2000, 0, 0, 1, 0);
		store.insertMessage("212888", "在吗", 1000, 1000, 0, 0, 1, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) main.findViewById(R.id.listview);
		assertEquals("张三", ((Message2) list.getAdapter().getItem(0)).getName());
		// A number with no matching contact keeps the number as its name.
		assertEquals("212888", ((Message2) list.getAdapter().getItem(1)).getName());

		// Adding a contact later renames the existing conversation row, first in the adapter data
		// and then in the drawn row.
		helper.insertContact("李四", "212888");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return "李四".equals(((Message2) list.getAdapter().getItem(1)).getName());
			}
		});
		assertEquals("李四", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
	}

	private ContactsFragment contactsTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup items = (ViewGroup) main.findViewById(R.id.bottom_navigation_bar_item_container);
		// Index 2 of the bottom bar opens the contacts tab.
		items.getChildAt(2).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The fragment, its view and its list adapter appear asynchronously after the tab
				// click, so all three are awaited.
				ContactsFragment f = contactsFragment(main);
				return f != null && f.getView() != null
						&& ((ListView) f.getView().findViewById(R.id.lv_contacts)).getAdapter() != null;
			}
		});
		return contactsFragment(main);
	}

	private static ContactsFragment contactsFragment(FragmentActivity activity) {
		// Returns null until the tab's fragment has been added.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				return (ContactsFragment) f;
			}
		}
		return null;
	}

	private static String names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// Reads the adapter's items, not its child views, so rows outside the screen are included.
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Contact) adapter.getItem(i)).name);
		}
		return names.toString();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Runs up to 250 rounds of draining the looper and sleeping 20 ms, about five seconds of
		// sleep in all, which gives background loads time to post their results; the final check
		// fails with "timed out".
		for (int i = 0; i < 250 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", done.call());
	}
}
