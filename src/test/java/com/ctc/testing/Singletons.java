package com.ctc.testing;

import android.support.v4.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Clears the process-wide singletons that keep the first Context, so each Robolectric test starts
 * with its own database and preferences.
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
}
