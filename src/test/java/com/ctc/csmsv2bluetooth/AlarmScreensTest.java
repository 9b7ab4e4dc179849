/*
 * Covers the SOS and safety report screens and alarms from others. The SOS button opens
 * SosDialogActivity. It waits for the terminal's fix before queuing alarms on the Bluetooth link's
 * outbox, and once the queue runs the alarm's position is recorded in MessageStore. An alarm
 * pushed by the TerminalStandIn starts GlobalDialogActivity. That screen rings and vibrates until
 * answered, replies to the terminal, stores the point and opens the map on the main screen.
 * RingtonePlayer's private player field is read by reflection to see whether a sound is live.
 * setUp sets the commander number and a one-second service frequency before linking.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ctc.apps.data.MessageStore;
import com.ctc.apps.message.OutboxMessage;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.RingtonePlayer;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The SOS and safety report dialog, and alarms arriving from others. */
@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {
	private Application app;
	private CtcService service;
	private TerminalStandIn terminal;
	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		service = Host.prepare();
		// The static showing flag is cleared before each test, so every test starts with it false.
		ReflectionHelpers.setStaticField(SosDialogActivity.class, "showing", false);
		ConfigStore settings = ConfigStore.getInstance(app);
		settings.putBoolean("agree_clause", true);
		// The commander number 212887 becomes the sender of the queued alarms.
		settings.setCommanderId(212887);
		mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainScreen.get();
		// A card whose service frequency is 1 s, so the dialog looks for a position every second.
		TerminalStandIn.get().serviceFrequency = 1;
		terminal = Host.linkTerminal();
	}

	@Test
	public void sosWaitsForAPositionThenQueuesThreeAlarmsAndTheSafetyReportGoesOnce() {
		main.findViewById(R.id.btn_sos).performClick();
		Intent intent = Host.nextStarted(main, SosDialogActivity.class);
		assertEquals(main.getString(R.string.sos_alert), intent.getStringExtra("title"));
		ActivityController<SosDialogActivity> controller = Robolectric.buildActivity(SosDialogActivity.class, intent).setup();
		SosDialogActivity sos = controller.get();
		EditText text = sos.findViewById(R.id.et_sosContent);
		assertEquals(main.getString(R.string.default_sos_content), text.getText().toString());
		// The card's 78 bytes less the 26 the alarm's own fields take.
		text.setText(repeat("a", 60));
		// Sixty characters are cut to 52.
		assertEquals(52, text.length());
		text.setText("救命");

		sos.findViewById(R.id.send).performClick();
		TextView message = sos.findViewById(R.id.message);
		assertTrue(Host.runUntil(() -> message.getText().length() > 0, 2000));
		assertEquals("获取位置中，请保持信号正常！", message.getText().toString());
		// Back is refused while a position is awaited, so the screen stays open.
		sos.onBackPressed();
		assertFalse(sos.isFinishing());
		// Before the fix, a type 3 entry heads the outbox.
		assertEquals(3, outbox().get(0).type);

		pushFix();
		// The fix lets the dialog finish by itself within three seconds.
		assertTrue(Host.runUntil(sos::isFinishing, 3000));
		// Three type 1 alarms follow, each with the typed text and the commander as sender.
		for (int i = 0; i < 3; i++) {
			assertEquals(1, outbox().get(i).type);
			assertEquals("救命", outbox().get(i).content);
			assertEquals("212887", outbox().get(i).sender);
		}
		// The SOS screen is destroyed before the safety report opens a new one.
		controller.pause().stop().destroy();

		main.findViewById(R.id.btn_safe).performClick();
		SosDialogActivity safe = Robolectric.buildActivity(SosDialogActivity.class,
				Host.nextStarted(main, SosDialogActivity.class)).setup().get();
		((EditText) safe.findViewById(R.id.et_sosContent)).setText("平安");
		safe.findViewById(R.id.send).performClick();
		// The safety report does not wait for a position and finishes on send.
		assertTrue(safe.isFinishing());
		assertEquals(0, outbox().get(0).type);
		// The type 0 report goes to the head of the outbox, ahead of the queued alarms.
		assertEquals(1, outbox().get(1).type);

		// Once the queue runs, the alarm sent is recorded with the position it carried.
		terminal.pushWait(1);
		MessageStore store = new MessageStore(app);
		// pushWait lets the queue run, and the alarm it sends is recorded as a type 10 location.
		assertTrue(Host.runUntil(() -> !store.getLocationsByType(10, 1).isEmpty(), 4000));
		MessageStore.Location recorded = store.getLocationsByType(10, 1).get(0);
		// The fix's 116°23′28.4″ is 116 + 23/60 + 28.4/3600 ≈ 116.391222, and 39°54′26.8″ likewise
		// gives 39.907444.
		assertEquals(116.391222, recorded.lng, 1e-5);
		assertEquals(39.907444, recorded.lat, 1e-5);
	}

	@Test
	public void incomingSosRingsUntilAnsweredThenTheMapShowsThePoint() {
		// The SOS settings message is already shown on the main screen at start.
		assertTrue(shown(main.getString(R.string.message_sos_settings)));
		// Frames are counted first, so the first frame after the alarm can be read as the app's
		// reply.
		int frames = terminal.frames().size();
		terminal.pushAlarm(212887, true, "救命", 116.391234, 39.907456);
		Intent[] started = new Intent[1];
		// Polls until a GlobalDialogActivity intent has started; the array carries it out of the
		// lambda.
		assertTrue(Host.runUntil(() -> (started[0] = Host.nextStarted(main, GlobalDialogActivity.class)) != null, 2000));
		GlobalDialogActivity alarm = Robolectric.buildActivity(GlobalDialogActivity.class, started[0]).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("212887向您报警:救命！！！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		MediaPlayer player = ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player");
		// The alarm sound loops and plays, and the vibrator repeats from index 0, until the dialog
		// is answered.
		assertTrue(player.isLooping());
		assertTrue(player.isPlaying());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, shadowOf(vibrator).getRepeat());
		byte[] ack = terminal.frames().get(frames);
		// The reply's eighth byte is 0x97, the last of the three address bytes for 212887.
		assertEquals(0x97, ack[7] & 0xff);

		// The incoming point is stored as a type 4 location before the dialog is answered.
		MessageStore.Location sos = new MessageStore(app).getLocationsByType(4, 1).get(0);
		assertEquals(116.391234, sos.lng, 1e-6);
		assertEquals(39.907456, sos.lat, 1e-6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(alarm.isFinishing());
		// Answering finishes the dialog, drops the player, cancels the vibration and starts the
		// main screen with the point.
		assertNull(ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player"));
		assertTrue(shadowOf(vibrator).isCancelled());
		Intent map = Host.nextStarted(main, MainActivity.class);
		MessageStore.Location shown = (MessageStore.Location) map.getSerializableExtra("location_info_sos");
		assertEquals(39.907456, shown.lat, 1e-6);
		mainScreen.newIntent(map);
		// Delivering that intent to the running main screen moves it to page index 1.
		assertEquals(1, main.currentIndex);
	}

	@Test
	public void twoAlarmsTogetherShowTheirOwnDialogsAndNoSoundOutlivesThem() throws Exception {
		terminal.pushAlarm(212887, true, "救命", 116.391234, 39.907456);
		terminal.pushAlarm(300001, true, "落水", 116.5, 39.8);
		List<Intent> started = new ArrayList<>();
		assertTrue(Host.runUntil(() -> {
			Intent next = Host.nextStarted(main, GlobalDialogActivity.class);
			// A null poll keeps waiting, each started intent is kept, and the wait ends once two
			// have arrived.
			return (next == null || started.add(next)) && started.size() == 2;
		}, 3000));
		// Either may arrive first; each dialog shows its own.
		Set<String> texts = new HashSet<>();
		AlertDialog[] dialogs = new AlertDialog[2];
		MediaPlayer firstSound = null;
		for (int i = 0; i < 2; i++) {
			// Each setup shows its own dialog, taken as the latest before the next screen is
			// built.
			Robolectric.buildActivity(GlobalDialogActivity.class, started.get(i)).setup();
			dialogs[i] = (AlertDialog) ShadowDialog.getLatestDialog();
			texts.add(((TextView) dialogs[i].findViewById(android.R.id.message)).getText().toString());
			if (i == 0) {
				// The first alarm's player is kept so its state can be checked after both dialogs
				// close.
				firstSound = ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player");
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("212887向您报警:救命！！！", "300001向您报警:落水！！！")), texts);
		for (AlertDialog dialog : dialogs) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The first player reached END, so the second alarm did not leave the first sound running.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstSound).getState());

		// A sound that cannot be read leaves no player behind.
		Uri broken = Uri.parse("content://media/internal/audio/media/9");
		// Loading this URI now throws, so play fails partway through.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, broken), new IOException("unreadable"));
		RingtonePlayer.getInstance(app).play(broken, false);
		assertNull(ReflectionHelpers.getField(RingtonePlayer.getInstance(app), "player"));
	}

	private static boolean shown(String text) {
		// Checks every shown dialog's message text, not only the latest one's.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.findViewById(android.R.id.message);
			if (message != null && text.equals(message.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** The terminal's own fix ($DWXX): 116°23'28.4" E, 39°54'26.8" N. */
	private void pushFix() {
		terminal.push(terminal.binary("$DWXX", new byte[] {0, 0, 0, 0, 8, 0, 0, 0, 116, 23, 28, 4, 39, 54, 26, 8,
				0, 50, 0, 0}));
	}

	private List<OutboxMessage> outbox() {
		return service.bluetoothLink.getOutbox();
	}

	private static String repeat(String s, int n) {
		StringBuilder b = new StringBuilder();
		// Builds n copies of s end to end.
		for (int i = 0; i < n; i++) {
			b.append(s);
		}
		return b.toString();
	}
}
