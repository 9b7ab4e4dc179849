/*
 * Runs one update check per checkUpdate call. A new thread named "UpdateChecker" downloads and
 * parses the version JSON, then compares its versionCode with the installed package's. It posts
 * the dialog work back through a Handler on the main looper, because ApkUpdater builds UI. fetch
 * is the only network step, and it reads the whole body before parsing starts.
 */
package com.ctc.apps.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.ctc.apps.util.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the version document at url off the main thread, compares it with the installed
 * version and lets ApkUpdater show the result on the main thread. The document is JSON:
 * {"versionCode": 12, "versionName": "1.2", "updates": ["..."], "url": "https://.../app.apk"}.
 * A failed check stays silent.
 */
public class UpdateChecker {
	private final Context context;
	private final String url;
	private final String title;

	public UpdateChecker(Context context, String url, String title) {
		this.context = context;
		this.url = url;
		this.title = title;
	}

	public void checkUpdate(final boolean showLatest) {
		// Created on the calling thread but bound to the main looper, so posting works even when
		// checkUpdate is called off the UI thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject version = new JSONObject(fetch(url));
					PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					// Equal codes count as up to date: installed 12 with remote 12 gives latest
					// true, and remote 13 gives false.
					final boolean latest = version.getInt("versionCode") <= info.versionCode;
					final List<String> updates = new ArrayList<>();
					JSONArray lines = version.optJSONArray("updates");
					// A missing "updates" array leaves the list empty instead of failing the
					// check.
					for (int i = 0; lines != null && i < lines.length(); i++) {
						updates.add(lines.getString(i));
					}
					// Read before anything is posted, so a missing or malformed "url" throws here
					// and no dialog appears.
					final URL apkUrl = new URL(version.getString("url"));
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ApkUpdater updater = new ApkUpdater(context, title);
							updater.setVersionName(version.optString("versionName"));
							updater.showUpdateDialog(latest, version.optString("versionName"), updates, apkUrl, showLatest);
						}
					});
				} catch (Exception e) {
					AppLog.logException(e);
				}
			}
		}, "UpdateChecker").start();
	}

	private static String fetch(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// Connecting and each read give up after 10 seconds, which ends the check with an
		// exception instead of a hung thread.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
