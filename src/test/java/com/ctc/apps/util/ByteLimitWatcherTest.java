/*
 * Checks a watcher that limits an input by bytes and shows the bytes left only near the limit.
 * With a limit of 20 the asserted values fit two bytes per Chinese character: six of them plus
 * "abc" take 15, leaving 5. Twelve would take 24, so the text is cut to ten characters and 0
 * remain.
 */
package com.ctc.apps.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ByteLimitWatcherTest {

	@Test
	public void counterShowsNearTheLimitAndTextIsCutAtIt() {
		Application app = RuntimeEnvironment.getApplication();
		EditText input = new EditText(app);
		TextView counter = new TextView(app);
		input.addTextChangedListener(new ByteLimitWatcher(counter, 20));

		input.setText("abc");
		assertEquals(View.GONE, counter.getVisibility());

		input.setText("你好你好你好abc");
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("5", counter.getText().toString());

		input.setText("你好你好你好你好你好你好");
		assertEquals("你好你好你好你好你好", input.getText().toString());
		assertEquals("0", counter.getText().toString());
	}
}
