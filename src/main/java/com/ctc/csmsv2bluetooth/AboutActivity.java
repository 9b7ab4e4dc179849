/*
 * Shows the app name and installed version name on the about screen, keeping a fixed fallback
 * version string when the package lookup fails.
 */
package com.ctc.csmsv2bluetooth;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.ctc.csmsv2bluetooth.dd.R;

public class AboutActivity extends BaseActivity {
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about);

		versionText = (TextView) findViewById(R.id.tv_version);

		String version = "v1.0";
		PackageManager manager = getPackageManager();
		String name = getString(R.string.app_name);
		try {
			// Flag 0 asks for no extra package details; a NameNotFoundException leaves the
			// fallback version in place.
			version = manager.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}

		versionText.setText(name + " V" + version);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int getLayoutId() {
		return R.layout.about;
	}
}
