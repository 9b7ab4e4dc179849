package com.ctc.testing;

import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Clears the process-wide singletons that keep the first Context, so each Robolectric test starts
 * with its own database and preferences, and puts the app's static state back to what a new
 * process starts with (Robolectric keeps classes loaded from one test to the next).
 */
public final class Singletons {
	private Singletons() {
	}

	public static void reset() {
		clear("com.ctc.apps.data.MessageStore", "dbHelper", "readDb", "writeDb");
		clear("com.ctc.settings.ConfigStore", "instance");
		clear("com.ctc.apps.util.ContactsHelper", "instance");
		clear("com.ctc.apps.bluetooth.PreferenceStore", "instance");
		clear("com.ctc.apps.util.ProtocolHandler", "instance");
		set("com.ctc.apps.service.CtcService", "running", false, "newSmsCount", 0, "locateInterval", 60,
				"lastLocateTime", 0L, "countdownSeconds", -1, "locationCount", 0);
		set("com.ctc.csmsv2bluetooth.ConnectDialogActivity", "sDialogShowing", false);
		set("com.ctc.csmsv2bluetooth.ConnectStatusActivity", "sUserDisconnecting", false);
		set("com.ctc.csmsv2bluetooth.MainActivity", "taskId", -1);
		set("com.ctc.apps.fragment.LocationFragment", "locateAllowed", true, "isCallingOthers", false, "locationMode", "");
		// FileProvider keeps the roots it found under an earlier test's storage folders.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	private static void clear(String className, String... fields) {
		try {
			Class<?> c = Class.forName(className);
			for (String name : fields) {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String className, Object... namesAndValues) {
		try {
			Class<?> c = Class.forName(className);
			for (int i = 0; i < namesAndValues.length; i += 2) {
				ReflectionHelpers.setStaticField(c, (String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
