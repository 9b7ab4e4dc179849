package com.ctc.settings;

import android.util.Base64;

/**
 * Encodes bytes as URL-safe Base64 text without padding or line breaks.
 */
public final class BytesEncoder {
	private BytesEncoder() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
