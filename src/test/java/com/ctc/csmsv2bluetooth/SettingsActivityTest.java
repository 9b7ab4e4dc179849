package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ctc.apps.util.NotificationSound;
import com.ctc.apps.util.RingtonePlayer;
import com.ctc.apps.view.ShSwitchView;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.MediaStoreStandIn;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.Charset;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * The URI the test registers media info for, expects stored as the receive ringtone, and
	 * expects to be played.
	 */
	private static final String SOUND = "content://media/internal/audio/media/1";
	private Application app;
	private ConfigStore store;
	private TerminalStandIn terminal;
	private SettingsActivity settings;

	@Before
	public void setUp() {
		Host.prepare();
		MediaStoreStandIn.register();
		app = RuntimeEnvironment.getApplication();
		store = ConfigStore.getInstance(app);
		MainActivity main = Host.startMain();
		// The terminal is linked before settings opens, so frames sent by the settings screen are
		// recorded.
		terminal = Host.linkTerminal();
		Host.tapOthersItem(main, R.id.tv_others_settings);
		settings = Robolectric.buildActivity(SettingsActivity.class, Host.nextStarted(main, SettingsActivity.class))
				.setup().get();
	}

	@Test
	public void switchesRingtonePickerAndVoiceBroadcast() {
		// Sound starts muted (the first run's default) with the ringtone rows hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.ll_choose_ringtone).getVisibility());
		// Each key is read with the opposite of the expected value as its default. An assertion
		// therefore fails if the key was never written, not just if it holds the wrong value.
		tap(R.id.switch_sound);
		tap(R.id.switch_vibrate);
		tap(R.id.switch_use_2_5_protocol);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_choose_ringtone).getVisibility());
		assertFalse(store.getBoolean(key(R.string.key_msg_silence), true));
		assertFalse(store.getBoolean(key(R.string.key_msg_vibrate), true));
		assertTrue(store.getBoolean(key(R.string.key_isUse2_5Protocol), false));

		// The receive ringtone: the phone's notification sounds after the silent row, a preview,
		// then Confirm stores the choice encrypted and NotificationSound plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)),
				new ShadowMediaPlayer.MediaInfo(800, 0));
		settings.findViewById(R.id.ll_ringtone_receive_sms).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView sounds = find(picker.getWindow().getDecorView(), ListView.class);
		assertEquals(3, sounds.getAdapter().getCount());
		shadowOf(sounds).performItemClick(1);
		press(picker);
		assertEquals(MediaStoreStandIn.SOUNDS[0], text(R.id.tv_ringtone_receive_sms));
		String key = key(R.string.key_smsRingtoneOfReceiving);
		assertEquals(SOUND, store.getDecryptedString(key, ""));
		// The raw value in the "list" preferences must differ from SOUND, while getDecryptedString
		// returns SOUND, so the choice is stored encrypted.
		assertNotEquals(SOUND, app.getSharedPreferences("list", Context.MODE_PRIVATE).getString(key, ""));
		NotificationSound.playAlertIfEnabled(app, R.string.key_smsRingtoneOfReceiving);
		// The singleton's private player is read by reflection to check which source it was given.
		MediaPlayer player = ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player");
		assertEquals(DataSource.toDataSource(app, Uri.parse(SOUND)), shadowOf(player).getDataSource());

		// Voice broadcast without the speech engine offers the bundled installer and goes off.
		tap(R.id.switch_voice_play);
		// Without the speech engine the switch offers an installer. Confirming the offer starts an
		// APK install intent through the file provider, and the switch stays off until the
		// package-added broadcast arrives.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		press(offer);
		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content://com.ctc.app.csms.fileprovider/apk/SpeechService.apk", install.getData().toString());
		assertFalse(voice().isOn());
		speechPackage(Intent.ACTION_PACKAGE_ADDED);
		assertTrue(voice().isOn());
		assertTrue(store.getBoolean(key(R.string.key_voice_broadcast), false));
		speechPackage(Intent.ACTION_PACKAGE_REMOVED);
		assertFalse(voice().isOn());
		assertFalse(store.getBoolean(key(R.string.key_voice_broadcast), true));
	}

	@Test
	public void sosTextAndTrackReportWithItsFrequencyBounds() {
		settings.findViewById(R.id.ll_soscontent).performClick();
		AlertDialog sos = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText content = (EditText) sos.findViewById(R.id.content);
		// The text is 20 Chinese characters, each 2 bytes in GB2312. That gives the 40 shown in
		// the length label.
		content.setText("山里迷路了请来救援山里迷路了请来救援急急");
		assertEquals(20, content.length());
		press(sos);
		assertEquals("40", text(R.id.tv_sos_content_length));
		String text = content.getText().toString();
		assertEquals(text, store.getDecryptedString(key(R.string.key_sosContent), ""));
		// Waits 600 ms so the app's sending thread writes the SOS frame to the terminal.
		Host.runFor(600);
		// The expected run is the three bytes 1, 0, 40 followed by the text's GB2312 bytes. The 40
		// equals that byte length.
		assertTrue(sent(join(new byte[] {1, 0, 40}, text.getBytes(Charset.forName("GB2312")))));

		// Track report on with no commander yet: the dialog asks, and stays open on bad input.
		tap(R.id.switch_track_report);
		AlertDialog config = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText address = (EditText) config.findViewById(R.id.report_address);
		EditText frequency = (EditText) config.findViewById(R.id.report_frequency);
		// Frequency 59 is rejected with the tip_frequency toast and 60 is accepted. Address "0"
		// draws a toast starting with "请输入" and keeps the dialog open.
		address.setText("212887");
		frequency.setText("59");
		press(config);
		assertEquals(settings.getString(R.string.tip_frequency), ShadowToast.getTextOfLatestToast());
		address.setText("0");
		frequency.setText("60");
		press(config);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请输入"));
		assertTrue(config.isShowing());
		address.setText("212887");
		press(config);
		assertFalse(config.isShowing());
		assertEquals("指挥机：212887，频度：60秒", text(R.id.tv_track_report_param));
		assertTrue(((ShSwitchView) settings.findViewById(R.id.switch_track_report)).isOn());
		assertTrue(store.isTrackReport());
		Host.runFor(600);
		// 212887 is 0x033F97, so its three big-endian bytes are 0x03, 0x3F, 0x97. The frequency 60
		// follows as the two bytes 0, 60.
		assertTrue(sent(new byte[] {0x03, 0x3F, (byte) 0x97, 0, 60}));
	}

	private void tap(int id) {
		settings.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private ShSwitchView voice() {
		return (ShSwitchView) settings.findViewById(R.id.switch_voice_play);
	}

	/**
	 * Broadcasts the given package action for the speech engine's package, then idles the looper
	 * so the screen's receiver has run.
	 */
	private void speechPackage(String action) {
		app.sendBroadcast(new Intent(action, Uri.parse("package:com.iflytek.speechcloud")));
		ShadowLooper.idleMainLooper();
	}

	private String key(int res) {
		return settings.getString(res);
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/**
	 * Slides part across every offset of every recorded frame and returns true at the first equal
	 * run; with no frames it returns false.
	 */
	private boolean sent(byte[] part) {
		for (byte[] frame : terminal.frames()) {
			for (int i = 0; i + part.length <= frame.length; i++) {
				if (Arrays.equals(part, Arrays.copyOfRange(frame, i, i + part.length))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a new array holding a's bytes followed by b's.
	 */
	private static byte[] join(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first view of the
	 * given type, or null if none matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
