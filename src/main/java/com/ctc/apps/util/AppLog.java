package com.ctc.apps.util;

import timber.log.Timber;

public class AppLog {

	public static void initLogger() {
		Timber.plant(new LogPrinter().setTag(""));
	}

	/**
	 * Log bytes in Hex string
	 * 
	 * @param message
	 *            the log message String
	 * @param bytes
	 *            the bytes want to be logged
	 */
	public static void logBytes(String message, byte[] bytes) {
		String strHex = HexUtil.toHexString(bytes);
		Timber.d("", message, strHex);
	}

	/**
	 * Send a log message with formatting
	 * 
	 * @param message
	 *            the message you would like logged.
	 * @param args
	 *            Arguments referenced by format specifiers in the format string.
	 */
	public static void logDebug(String message, Object... args) {
		Timber.d(message, args);
	}

	/**
	 * log error message with formating
	 * 
	 * @param message
	 *            the message you would like logged.
	 * @param args
	 *            Arguments referenced by format specifiers in the format string.
	 */
	public static void logError(String message, Object... args) {
		Timber.e(message, args);
	}

	/**
	 * Send a print log message of the exception
	 * 
	 * @param t
	 *            An exception to log
	 */
	public static void logException(Throwable t) {
		Timber.e(t);
	}
}
