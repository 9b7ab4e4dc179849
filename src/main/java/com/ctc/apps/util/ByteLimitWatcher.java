/*
 * Keeps an editable text within a byte budget counted in the GB2312 encoding and shows the
 * remaining bytes. afterTextChanged stores the Editable and runs updateCounter. updateCounter
 * measures the encoded length, trims the tail via findCutOffset when over the limit, and shows the
 * counter only while ten or fewer bytes remain. setMaxBytes reruns that check on the stored text.
 */
package com.ctc.apps.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class ByteLimitWatcher implements TextWatcher {
	public final int MAX_BYTES = 70;
	public final int WARN_BYTES = 10;
	private int maxBytes = MAX_BYTES;
	private int usedBytes = 0;
	private int remainingBytes = maxBytes;
	private boolean nearLimit = false;
	private int warnThreshold = WARN_BYTES;

	/**
	 * Last Editable seen; it is null until the first change, in which case setMaxBytes updates
	 * nothing.
	 */
	private Editable text;
	private TextView counter;

	public ByteLimitWatcher(TextView counter) {
		this.counter = counter;
	}

	public ByteLimitWatcher(TextView counter, int maxBytes) {
		this.counter = counter;
		this.maxBytes = maxBytes;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		text = s;
		updateCounter(s);
	}

	private void updateCounter(Editable s) {
		if (s == null) {
			return;
		}

		System.out.println(s.toString());

		try {
			byte[] bytes = s.toString().getBytes("gb2312");
			usedBytes = bytes.length;
			remainingBytes = maxBytes - usedBytes; // may be negative
			if (remainingBytes < 0) {
				bytes = s.toString().getBytes("gb2312");
				// The offset is a byte count; decoding that prefix gives how many whole characters
				// to keep, and everything after them is deleted.
				int cutOff = findCutOffset(bytes);
				byte[] head = Arrays.copyOfRange(bytes, 0, cutOff);
				String short_content = new String(head, "gb2312");
				s.delete(short_content.length(), s.length());
			}
			nearLimit = remainingBytes <= warnThreshold; // remaining <= 10

			if (counter == null)
				return;

			if (nearLimit) {
				String text = String.valueOf(remainingBytes); // display negative bytes
				counter.setVisibility(View.VISIBLE);
				counter.setText(text);
			} else {
				counter.setVisibility(View.GONE);
			}
		} catch (UnsupportedEncodingException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Change max bytes limit count, and update text warning.
	 * 
	 * @param maxBytes
	 *            max bytes limit count
	 */
	public void setMaxBytes(int maxBytes) {
		this.maxBytes = maxBytes;
		updateCounter(text);
	}

	/**
	 * Get max bytes limit count
	 * 
	 * @return int
	 */
	public int getMaxBytes() {
		return maxBytes;
	}

	/**
	 * Counts the leading bytes that fit in maxBytes without splitting a character: a byte in
	 * 1..126 counts as one, any other starts a two-byte pair. When the index reaches maxBytes the
	 * last unit is backed off, so limit 2 with bytes a, X1, X2, b yields 1.
	 */
	private int findCutOffset(byte[] orig) {
		boolean gotZh = false;
		int i = 0;
		int j = 0;
		while (i < orig.length) {
			if (orig[i] > 0 && orig[i] < 127) {
				gotZh = false;
				j++;
			} else {
				gotZh = true;
				i++;
				j += 2;
			}
			if (i < maxBytes) {
				i++;
				continue;
			} else {
				if (gotZh) {
					j -= 2;
					break;
				} else {
					j--;
					break;
				}
			}
		}
		return j;
	}
}
