/*
 * Timber tree that routes non-VERBOSE messages to an slf4j logger at the matching level. log picks
 * the tag. formatMessage prefixes the tag when it is non-empty and formats the message with the
 * class, method and line of a fixed stack frame. Priorities other than debug, info, warn and error
 * are dropped.
 */
package com.ctc.apps.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Log tree that forwards messages above VERBOSE to the slf4j logger "ctclog".
 * 
 */
public class LogPrinter extends Timber.Tree {

	private static Logger logger = LoggerFactory.getLogger("ctclog");
	private String tag;

	public LogPrinter setTag(String tag) {
		this.tag = tag;
		return this;
	}

	@Override
	protected void log(int priority, String defaultTag, String message, Throwable t) {
		if (priority == Log.VERBOSE) {
			return;
		}

		String logMessage;
		// A set tag wins even when empty; Timber's default tag is used only when setTag was never
		// called or was given null.
		if (tag != null) {
			logMessage = formatMessage(tag, message);
		} else {
			logMessage = formatMessage(defaultTag, message);
		}

		switch (priority) {
			case Log.DEBUG:
				logger.debug(logMessage);
				break;
			case Log.INFO:
				logger.info(logMessage);
				break;
			case Log.WARN:
				logger.warn(logMessage);
				break;
			case Log.ERROR:
				logger.error(logMessage);
				break;
			default:
				break;
		}
	}

	private String formatMessage(String tag, String message) {
		if (!TextUtils.isEmpty(tag)) {
			message = tag + ": " + message;
		}
		StackTraceElement[] traces = (new Throwable()).getStackTrace();
		// Frame 7 of a fresh trace is reported; a trace of seven frames or fewer leaves the
		// message without frame details.
		if (traces == null || traces.length <= 7)
			return message;

		String className = traces[7].getClassName();
		int lineNumber = traces[7].getLineNumber();
		String methodName = traces[7].getMethodName();
		message = String.format(Locale.getDefault(), "", className,
				methodName, lineNumber, message);
		return message;
	}

}
