package com.ctc.apps.util;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * Utility methods for Location and location share
 * 
 */
public final class LocationUtil {

	/**
	 * Is message a location message
	 * 
	 * @param message
	 *            content
	 * @return true if location message
	 */
	public static boolean isLocationMessage(String message) {
		return message.matches("");
	}

	/**
	 * <p>
	 * Location message has following format:
	 * </p>
	 * <ul>
	 * <li>"xyz:lng,lat"</li>
	 * <li>"lng,lat"</li>
	 * </ul>
	 * 
	 * @param content
	 *            the String
	 * @return position
	 */
	public static int payloadStart(String content) {
		return content.lastIndexOf(":") + 1;
	}

	/**
	 * Parse longitude and latitude from message content
	 * 
	 * @param content
	 *            String
	 * @return LatLng instance
	 */
	public static LatLng parseLatLng(String content) {
		if (isLocationMessage(content)) {
			int start = content.lastIndexOf(":") + 1;
			String sub = content.substring(start, content.length());
			String[] arr = sub.split(",");
			return new LatLng(Double.parseDouble(arr[1]), Double.parseDouble(arr[0]));
		}
		return null;
	}

	public static boolean isShareMessage(String message) {
		if (message == null || message.length() != 6)
			return false;
		return message.charAt(0) == (char) 0 && message.contains("");
	}

	public static String toDisplayText(String message) {
		String display;
		if (LocationUtil.isLocationMessage(message)) {
			display = message.substring(0, LocationUtil.payloadStart(message) - 1);
		} else if (LocationUtil.isShareMessage(message)) {
			display = String.format(Locale.getDefault(), "[\u4f4d\u7f6e\u5206\u4eab %d \u5c0f\u65f6]",
					(int) message.charAt(message.length() - 1));
		} else {
			display = message;
		}
		return display;
	}

}
