package com.ctc.csmsv2bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ctc.apps.service.CtcService;
import com.ctc.csmsv2bluetooth.dd.R;
import com.ctc.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private CtcService service;

	@Before
	public void setUp() {
		service = Host.prepare();
	}

	@Test
	public void firstStartShowsFourTabsBindsTheServiceAndOpensTheClause() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		BottomNavigationBar tabs = (BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar);
		ViewGroup items = (ViewGroup) tabs.findViewById(R.id.bottom_navigation_bar_item_container);
		assertEquals(4, items.getChildCount());
		assertSame(service, CtcService.instance);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent started = app.getNextStartedService();
		assertEquals(CtcService.class.getName(), started.getComponent().getClassName());
		assertFalse(app.getBoundServiceConnections().isEmpty());
		assertTrue(startedActivities(main).contains(GuideActivity.class.getName()));
	}

	@Test
	public void agreedClauseIsNotAskedAgain() {
		MainActivity main = Host.startMain();
		assertFalse(startedActivities(main).contains(GuideActivity.class.getName()));
		assertNotNull(main.findViewById(R.id.content));
	}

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
