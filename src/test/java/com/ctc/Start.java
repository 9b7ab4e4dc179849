/*
 * The single test has no assertions: it fails only if start-up, drawing or writing the file
 * throws. printTexts walks the view tree depth first, so texts print in layout order.
 */
package com.ctc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the host gets BLE, contacts and the service, MainActivity is
 * launched through MyApplication, and the main screen's texts are printed and drawn to
 * target/start-main.png. Run it with `mvn -B -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Host.prepare();
		// setup drives create, start, resume and visible, so the activity is on screen before the
		// looper is drained.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs tasks posted during start-up, so views filled in later are present before texts are
		// read.
		ShadowLooper.idleMainLooper();

		View root = main.getWindow().getDecorView();
		System.out.println("== Main screen ==");
		printTexts(root);
		// The bitmap matches the decor view's laid-out size; NATIVE graphics mode is what makes
		// draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-main.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view's whole subtree is skipped, so texts inside gone or invisible containers
		// are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
