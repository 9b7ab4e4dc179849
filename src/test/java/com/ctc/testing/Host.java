package com.ctc.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.ctc.apps.service.CtcService;
import com.ctc.host.ContactsProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: a phone with BLE and a contacts provider, which creates
 * CtcService and hands its binder to whoever binds it.
 */
public final class Host {
	private Host() {
	}

	public static CtcService prepare() {
		Singletons.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ContactsProviderStandIn.register();
		CtcService service = Robolectric.setupService(CtcService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CtcService.class),
				service.onBind(null));
		return service;
	}
}
