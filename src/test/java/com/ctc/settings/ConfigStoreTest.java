/*
 * Tests ConfigStore on a plain Application, with the singletons reset before each test so
 * getInstance builds a fresh store. The tests cover the encrypted strings kept in the "list"
 * preferences, plain values read back as stored, the account info bundle's keys, and the txms mode
 * derived from a label.
 */
package com.ctc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ctc.testing.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigStoreTest {
	private Context context;
	private ConfigStore store;

	@Before
	public void setUp() {
		Singletons.reset();
		context = RuntimeEnvironment.getApplication();
		store = ConfigStore.getInstance(context);
	}

	@Test
	public void encryptedValuesRoundTripAndAreNotStoredPlain() {
		String text = "救命！我在山顶 content://media/external/audio/media/12";
		store.putEncryptedString("key_sosContent", text);

		String stored = context.getSharedPreferences("list", Context.MODE_PRIVATE).getString("key_sosContent", null);
		// The raw stored value must not contain the plain text, while getDecryptedString still
		// returns the whole string unchanged.
		assertFalse(stored.contains("救命"));
		assertEquals(text, store.getDecryptedString("key_sosContent", ""));
		// A key that was never written returns the given default.
		assertEquals("默认", store.getDecryptedString("missing", "默认"));
	}

	@Test
	public void plainLegacyValueIsReturnedAsStored() {
		// This value is written straight into the preferences without encryption, and
		// getDecryptedString must still return it as written.
		context.getSharedPreferences("list", Context.MODE_PRIVATE).edit().putString("old", "12345").commit();
		assertEquals("12345", store.getDecryptedString("old", ""));
	}

	@Test
	public void accountInfoBundleUsesTheKeysTheAccountScreenReads() {
		// The eight values are passed in the order of the bundle keys checked below.
		store.saveAccountInfo("个人", "套餐A", "12", "30.5", "0", "0", "2024-05-01", "2024-05-02 10:00:00");

		Bundle info = store.getAccountInfo();
		assertEquals("个人", info.getString("accountType"));
		assertEquals("套餐A", info.getString("plansType"));
		assertEquals("12", info.getString("smsSent"));
		assertEquals("30.5", info.getString("balance"));
		assertEquals("0", info.getString("arrears"));
		assertEquals("0", info.getString("expired"));
		assertEquals("2024-05-01", info.getString("payTime"));
		assertEquals("2024-05-02 10:00:00", info.getString("queryTime"));
	}

	@Test
	public void txmsModeIsAutoOnlyForTheAutoLabel() {
		// A fresh store reports mode 0. The label "自动" gives mode 2, and any other label set
		// afterwards brings the mode back to 0.
		assertEquals(0, store.getTxmsMode());
		store.setTxms("自动");
		assertEquals(2, store.getTxmsMode());
		store.setTxms("北斗通信");
		assertEquals(0, store.getTxmsMode());
	}
}
