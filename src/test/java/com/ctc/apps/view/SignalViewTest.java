/*
 * Measures the signal bar with no width constraint to check its default size.
 */
package com.ctc.apps.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "xhdpi")
public class SignalViewTest {

	@Test
	public void barWithoutAnExactWidthTakes120dp() {
		SignalView bar = new SignalView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		// Under xhdpi one dp is two pixels, so the 120 dp default comes out as 240 px, while the
		// exact height of 400 is kept as given.
		assertEquals(240, bar.getMeasuredWidth());
		assertEquals(400, bar.getMeasuredHeight());
	}
}
