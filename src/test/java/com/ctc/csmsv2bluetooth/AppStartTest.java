/*
 * Drives MainActivity through Robolectric to check the first launch and later lifecycle steps: the
 * tab bar, the start and binding of CtcService, the one-time clause screen, surviving recreation,
 * and what happens when binding fails. Each test starts from the state Host.prepare sets up. A
 * test that must skip the clause screen writes the agree flag into ConfigStore before the activity
 * is built. startedActivities drains the shadow's queue of started intents, so it gives a full
 * answer only once per activity.
 */
package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.settings.ConfigStore;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * The service Host.prepare returns, kept so the first test can check by identity that the
	 * activity ends up with this same object in CtcService.instance.
	 */
	private CtcService service;

	@Before
	public void setUp() {
		service = Host.prepare();
	}

	@Test
	public void firstStartShowsFourTabsBindsTheServiceAndOpensTheClause() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		// setup() takes the activity through create, start and resume, so the tab bar is laid out
		// and the service start, bind and clause launch have already happened when the checks run.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		BottomNavigationBar tabs = (BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar);
		ViewGroup items = (ViewGroup) tabs.findViewById(R.id.bottom_navigation_bar_item_container);
		// Counts the item views placed in the bar's container, so the four tabs must actually be
		// built, not only declared.
		assertEquals(4, items.getChildCount());
		assertSame(service, CtcService.instance);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// getNextStartedService pops the oldest queued service intent, and that first one must
		// name CtcService.
		Intent started = app.getNextStartedService();
		assertEquals(CtcService.class.getName(), started.getComponent().getClassName());
		assertFalse(app.getBoundServiceConnections().isEmpty());
		// No agree flag was written in this test, so the clause activity must be among the started
		// ones.
		assertTrue(startedActivities(main).contains(GuideActivity.class.getName()));
	}

	@Test
	public void agreedClauseIsNotAskedAgain() {
		MainActivity main = Host.startMain();
		assertFalse(startedActivities(main).contains(GuideActivity.class.getName()));
		assertNotNull(main.findViewById(R.id.content));
	}

	@Test
	public void turningThePhoneKeepsTheServiceAndBluetooth() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Written before the activity is built so that onCreate already sees the clause as agreed.
		ConfigStore.getInstance(RuntimeEnvironment.getApplication()).putBoolean("agree_clause", true);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		// recreate destroys and rebuilds the activity as a rotation does, and that alone must not
		// queue a stop of the service.
		screen.recreate();
		assertNull(app.getNextStoppedService());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// Only the real teardown may stop the service, so a stop intent must be queued now.
		screen.pause().stop().destroy();
		assertNotNull(app.getNextStoppedService());
	}

	@Test
	public void receiveAndExitWorkWhenTheServiceIsNotBound() {
		Application context = RuntimeEnvironment.getApplication();
		// Makes bindService for CtcService fail, so the activity takes its unbound path and shows
		// the failure toast checked next.
		shadowOf(context).declareComponentUnbindable(new ComponentName(context, CtcService.class));
		ConfigStore.getInstance(context).putBoolean("agree_clause", true);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("服务绑定失败", ShadowToast.getTextOfLatestToast());
		Host.linkTerminal();
		// lastLocateTime is static on CtcService, so it is set here before the receive click
		// instead of relying on what an earlier step left in it.
		CtcService.lastLocateTime = 0;
		screen.get().findViewById(R.id.btn_receive_msg).performClick();
		assertEquals("已发起一次数据接收申请", ShadowToast.getTextOfLatestToast());
		screen.pause().stop().destroy();
		// Teardown must still complete without a bound service.
		assertTrue(screen.get().isDestroyed());
	}

	/**
	 * Pops every queued started-activity intent and keeps the class names of those with an
	 * explicit component, skipping implicit ones; afterwards the queue is empty, so a second call
	 * returns an empty list.
	 */
	private static List<String> startedActivities(MainActivity main) {
		List<String> names = new ArrayList<>();
		for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
			if (i.getComponent() != null) {
				names.add(i.getComponent().getClassName());
			}
		}
		return names;
	}
}
