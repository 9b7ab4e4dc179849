/*
 * Drives the update check end to end against an UpdateServerStandIn on the local host. The check
 * starts either from the main screen's others item or on its own when a main screen is set up, and
 * it shows a dialog. Accepting the offer must download the package into the app's external
 * downloads folder and start an install view on a file-provider URI. setUp marks the clause as
 * agreed, reports external storage as mounted and starts a fresh server; tearDown stops that
 * server. The server's fields set the version it serves and whether the body is sent chunked.
 */
package com.ctc.apps.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.UpdateServerStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	private Application app;
	private UpdateServerStandIn server;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
		ConfigStore.getInstance(app).putBoolean("agree_clause", true);
		// External storage reads as mounted, since the package is written under
		// getExternalFilesDir and checked there at the end.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = UpdateServerStandIn.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void updateByHandDownloadsAndInstalls() {
		updateByHand();
	}

	@Test
	public void updateSentWithoutItsLengthInstallsToo() {
		// With chunked on, the package goes out without a length, and the saved file must still
		// match the served bytes in full.
		server.chunked = true;
		updateByHand();
	}

	private void updateByHand() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		Host.tapOthersItem(main, R.id.tv_others_update);
		// Host.runFor gives the check's background work a second to reach the server and post the
		// offer dialog.
		Host.runFor(1000);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(offer).getMessage().toString();
		assertTrue(message.startsWith("发现新版本：1.1") && message.contains("修正已知问题"));

		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click only posts its work, so the main looper is idled to run it before the download
		// gets its second.
		ShadowLooper.idleMainLooper();
		Host.runFor(1000);
		Intent install = shadowOf(main).getNextStartedActivity();
		// Other activities may have been started first, so started intents are drained until the
		// one with ACTION_VIEW, the install request.
		while (install != null && !Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals("content://com.ctc.app.csms.fileprovider/download/update.apk", install.getData().toString());
		File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
		// Equal lengths show the whole package was written, whether it was sent chunked or not.
		assertEquals(server.apk.length, apk.length());
	}

	@Test
	public void versionComparisonAtStartAndByHand() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		server.versionCode = 1;
		server.versionName = "1.0";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runFor(800);
		// At version 1 the check run at start stays silent, while the same result by hand still
		// shows a dialog naming 1.0.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Host.tapOthersItem(main, R.id.tv_others_update);
		Host.runFor(800);
		assertEquals("已是最新版本(1.0)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		server.versionCode = 2;
		// After raising the served code to 2, a second main screen's startup check does show the
		// offer.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.runFor(800);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("发现新版本"));
	}
}
