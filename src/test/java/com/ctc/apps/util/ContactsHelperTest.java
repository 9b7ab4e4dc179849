/*
 * Exercises the contact helper's number rules, contact type, pinyin search keys, the edit of one
 * number through ContactsProviderStandIn, and the order of Contact. The helper and the settings
 * store are reached through getInstance, and one test changes the protocol setting, so setUp
 * resets the singletons before each test.
 */
package com.ctc.apps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.ctc.apps.model.Contact;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.ContactsProviderStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsHelperTest {

	@Before
	public void setUp() {
		Singletons.reset();
	}

	@Test
	public void mobileNumbersAreElevenDigitsStartingWithOne() {
		assertTrue(ContactsHelper.isMobileNumber("13800138000"));
		assertFalse(ContactsHelper.isMobileNumber("23800138000"));
		assertFalse(ContactsHelper.isMobileNumber("1380013800"));
		// Eleven digits with a leading 1 are needed; ten digits, another first digit or an empty
		// string all fail.
		assertFalse(ContactsHelper.isMobileNumber(""));
	}

	@Test
	public void beidouNumbersRunFromOneTo2097150() {
		assertTrue(ContactsHelper.isValidNumber("1"));
		assertTrue(ContactsHelper.isValidNumber("2097150"));
		assertFalse(ContactsHelper.isValidNumber("2097151"));
		// A leading zero is refused even though 123 is inside the range, and so is a letter; the
		// int overload refuses zero.
		assertFalse(ContactsHelper.isValidNumber("0123"));
		assertFalse(ContactsHelper.isValidNumber(0));
		assertFalse(ContactsHelper.isValidNumber("12a"));
	}

	@Test
	public void contactTypeFollowsNumberAndProtocolSetting() {
		Context context = RuntimeEnvironment.getApplication();
		ContactsHelper helper = ContactsHelper.getInstance(context);
		// A mobile number gives type 2. A short number gives 0 until the 2.5 protocol setting is
		// on and then 1, so the type depends on shared settings as well as on the number.
		assertEquals(2, helper.getContactType(13800138000L));
		assertEquals(0, helper.getContactType(212887));
		ConfigStore.getInstance(context).putBoolean(context.getString(R.string.key_isUse2_5Protocol), true);
		assertEquals(1, helper.getContactType(212887));
	}

	@Test
	public void searchKeyHoldsInitialsAndFullPinyin() {
		assertEquals("ZS_ZHANGSAN", ContactsHelper.buildSearchKey("张三"));
		assertEquals("T_TOM", ContactsHelper.buildSearchKey("Tom"));
		// The key is the uppercase initials, an underscore, then the full uppercase spelling.
		// Latin letters pass through, digits stay only in the full part, and 吕 is spelt LV, so
		// "吕Wang2" gives "LW_LVWANG2".
		assertEquals("LW_LVWANG2", ContactsHelper.buildSearchKey("吕Wang2"));
	}

	@Test
	public void editingOneNumberKeepsTheContactsOtherNumbers() {
		ContactsProviderStandIn.register();
		Context context = RuntimeEnvironment.getApplication();
		ContactsHelper helper = ContactsHelper.getInstance(context);
		long id = helper.insertContact("张三", "212887");
		ContentValues mobile = new ContentValues();
		mobile.put(Data.RAW_CONTACT_ID, id);
		mobile.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		mobile.put(Phone.NUMBER, "13800138000");
		// The mobile row is written straight to the provider, so the contact has a second number
		// that the helper did not add.
		context.getContentResolver().insert(Data.CONTENT_URI, mobile);
		// Only the row holding 212887 becomes 212888, while the new name reaches both rows.
		helper.updateContact("张三丰", "212888", id, "212887");
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.NUMBER);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(c.getString(0) + ":" + c.getString(1));
		}
		c.close();
		assertEquals("[张三丰:13800138000, 张三丰:212888]", rows.toString());
	}

	@Test
	public void contactsWithoutSearchKeySortAfterLetters() {
		Contact zhang = new Contact("张三", "212887");
		zhang.pinyin = ContactsHelper.buildSearchKey("张三");
		Contact none = new Contact("", "212888");
		Contact empty = new Contact("", "212889");
		empty.pinyin = "";
		List<Contact> list = new ArrayList<>(Arrays.asList(none, zhang, empty));
		Collections.sort(list);
		assertEquals("张三", list.get(0).name);
		assertTrue(none.compareTo(zhang) > 0);
		// A null search key and an empty one compare equal, and both sort after a key starting
		// with a letter, so 张三 comes first.
		assertEquals(0, none.compareTo(empty));
	}
}
