package com.ctc.apps.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Track colours taken in turn from a palette, and marker bitmaps tinted in such a colour.
 */
public class BitmapUtil {
	private static final int[] palette = { Color.RED, Color.BLUE, Color.MAGENTA, 0xFF008000,
			0xFFFF8000, Color.CYAN, 0xFF800080 };
	private static int next;

	public static synchronized int nextColor() {
		return palette[next++ % palette.length];
	}

	public static int getDefaultColor() {
		return palette[0];
	}

	/**
	 * Returns a new bitmap of the source's shape, filled with the colour.
	 */
	public static Bitmap tint(Bitmap source, int color) {
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		new Canvas(result).drawBitmap(source, 0, 0, paint);
		return result;
	}

	public static synchronized void clearCache() {
		next = 0;
	}
}
