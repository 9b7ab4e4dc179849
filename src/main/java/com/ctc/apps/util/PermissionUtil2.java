/*
 * Answers whether this app holds a given permission, with storage writing and network use as the
 * two public checks; each is one granted-or-denied comparison through ContextCompat.
 */
package com.ctc.apps.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtil2 {

	/**
	 * Checks write access only; read access is not tested here.
	 */
	public static boolean hasStoragePermission(Context context) {
		return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Whether the app may use the network.
	 */
	public static boolean hasPermission(Context context) {
		return hasPermission(context, Manifest.permission.INTERNET);
	}

	private static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
