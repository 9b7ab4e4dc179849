/*
 * Builds the app directory path: folder bdctc under external storage.
 */
package com.ctc.apps.util;

import android.os.Environment;

import java.io.File;

public final class AppPaths {
    public final static String appDir = Environment.getExternalStorageDirectory() + File.separator + "bdctc";
}
