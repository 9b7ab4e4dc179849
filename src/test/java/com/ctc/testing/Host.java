package com.ctc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.ConnectDialogActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.host.ContactsProviderStandIn;
import com.ctc.host.TerminalStandIn;
import com.ctc.settings.ConfigStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: a phone with BLE switched on, a contacts provider and the
 * stand-in terminal in range, which creates CtcService and hands its binder to whoever binds it.
 */
public final class Host {
	private Host() {
	}

	public static CtcService prepare() {
		if (CtcService.instance != null && CtcService.instance.bluetoothLink != null) {
			// The last test's link threads stop, so they cannot write into this test's state.
			CtcService.instance.bluetoothLink.stopLink();
		}
		Singletons.reset();
		// A new process starts with no unread senders.
		CtcService.clearSmsNotifications();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ContactsProviderStandIn.register();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		TerminalStandIn.install();
		showOnTop(MainActivity.class);
		// The phone plays any sound the app asks for (each a minute long).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The phone creates the service and runs its start command when MainActivity starts it.
		CtcService service = Robolectric.buildService(CtcService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CtcService.class),
				service.onBind(null));
		return service;
	}

	/** The phone reports the app's task with screen on top (CtcService.isActivityTop reads it). */
	public static void showOnTop(Class<? extends Activity> screen) {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Lets the app's own threads (link reader, init timer, outbox sender) run for about millis of
	 * real time while the main looper's clock moves on with them.
	 */
	public static void runFor(long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs the app's threads as runFor does until done holds, for at most millis; returns done. */
	public static boolean runUntil(BooleanSupplier done, long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			if (done.getAsBoolean()) {
				return true;
			}
			runFor(50);
		}
		return done.getAsBoolean();
	}

	/** The next activity started for screen, skipping others started before it; null if none. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> screen) {
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Connects the phone to the stand-in terminal as the pair screen and the connect dialog do,
	 * and lets the link start and the terminal's first answers (card, status, settings) arrive.
	 */
	public static TerminalStandIn linkTerminal() {
		TerminalStandIn terminal = TerminalStandIn.get();
		PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).connect(terminal.device);
		ActivityController<ConnectDialogActivity> dialog = Robolectric.buildActivity(ConnectDialogActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The init sequence's third frame goes out once the terminal's first answers were read.
		runUntil(() -> terminal.frames().size() >= 3, 5000);
		runFor(500);
		if (dialog.get().isFinishing()) {
			dialog.pause().stop().destroy();
		}
		return terminal;
	}

	/** Shows the main screen's others tab and taps one of its items, as the user does. */
	public static void tapOthersItem(MainActivity main, int itemId) {
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
		ShadowLooper.idleMainLooper();
		main.findViewById(itemId).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The main screen as the launcher starts it, for a user who agreed to the clause before. */
	public static MainActivity startMain() {
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree_clause", true);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
}
