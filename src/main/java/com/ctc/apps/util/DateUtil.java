package com.ctc.apps.util;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * Utility class for date time format and parsing
 * 
 */
public class DateUtil extends DateFormat {

	public static final CharSequence DATE_TIME_FORMAT = "yyyy-MM-dd kk:mm:ss";
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.getDefault());

	public static String now() {
		Calendar calendar = Calendar.getInstance();
		return dateTimeFormat.format(calendar.getTime());
	}

	/**
	 * Parse date string to date object with format
	 * 
	 * @param datetime
	 *            a date time string
	 * @param format
	 *            the string format of date time
	 * @return date object
	 */
	public static Date parseDate(String datetime, String format) {
		Date date = new Date();
		SimpleDateFormat parser = new SimpleDateFormat(format,
				Locale.getDefault());
		try {
			date = parser.parse(datetime);
		} catch (ParseException exception) {
			ThrowableExtension.printStackTrace(exception);
		}
		return date;
	}

	/**
	 * Get date string formated with given pattern
	 * 
	 * @param format
	 *            the string format of date time
	 * @param date
	 *            date object
	 * @return formated date string
	 */
	public static String formatDate(String format, Date date) {
		dateFormat.applyPattern(format);
		return dateFormat.format(date);
	}
	
	/**
	 * Format a time with the given pattern
	 * 
	 * @param format
	 *            the string format of date time
	 * @param time
	 *            the time value in milliseconds from UTC.
	 * 
	 * @return the formatted date string of {@link Date}.
	 */
	public static String formatDate(String format, long time) {
		dateFormat.applyPattern(format);
		return dateFormat.format(new Date(time));
	}

	public static Date parseDateTime(String dateTimeString) {
		Date date = null;
		try {
			date = dateTimeFormat.parse(dateTimeString);
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	public static String relativeTime(String dateTime) {
		Date date = parseDateTime(dateTime);
		if (date == null)
			return "Unknown";
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);

		Calendar now = Calendar.getInstance();
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		int messageYear = dateCal.get(Calendar.YEAR);
		int messageMonth = dateCal.get(Calendar.MONTH);
		int messageDay = dateCal.get(Calendar.DAY_OF_MONTH);

		String ret = null;
		if (nowYear == messageYear) {
			if (nowMonth == messageMonth) {
				int diff = nowDay - messageDay;
				if (diff == 0) {
					ret = formatDate(date);
				} else if (diff == 1) {
					final String fmt = "";
					ret = fmt + formatDate(date);
				} else if (diff == 2) {
					final String fmt = "";
					ret = fmt + formatDate(date);
				} else {
					final String fmt = "";
					ret = messageMonth + 1 + fmt + messageDay + "";
				}
			} else {
				final String fmt = "";
				ret = messageMonth + 1 + fmt + messageDay + "";
			}
		} else {
			final String fmt = "";
			ret = messageYear + fmt + (messageMonth + 1) + fmt + messageDay + "";
		}
		return ret;
	}

	public static String millisToRelative(long timestamp) {
		String dateTime = formatDate("yyyy-MM-dd HH:mm:ss", timestamp);
		return relativeTime(dateTime);
	}

	public static String relativeTime(long utcTime) {
		Date date = new Date(utcTime);
		return relativeTime(date);
	}

	public static String relativeTime(Date date) {
		if (date == null)
			return "Unknown";
		Calendar dateCal = Calendar.getInstance();
		dateCal.setTime(date);

		Calendar now = Calendar.getInstance();
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		int messageYear = dateCal.get(Calendar.YEAR);
		int messageMonth = dateCal.get(Calendar.MONTH);
		int messageDay = dateCal.get(Calendar.DAY_OF_MONTH);

		String ret = null;
		if (nowYear == messageYear) {
			if (nowMonth == messageMonth) {
				int diff = nowDay - messageDay;
				if (diff == 0) {
					ret = "";
				} else if (diff == 1) {
					ret = "";
				} else if (diff == 2) {
					ret = "";
				} else {
					final String fmt = "";
					ret = messageMonth + 1 + fmt + messageDay + "";
				}
			} else {
				final String fmt = "";
				ret = messageMonth + 1 + fmt + messageDay + "";
			}
		} else {
			final String fmt = "";
			ret = messageYear + fmt + (messageMonth + 1) + fmt + messageDay + "";
		}
		return ret;
	}

	public static String formatDate(Date date) {
		dateFormat.applyPattern("");
		return dateFormat.format(date);
	}
	
	public static String formatDate(long utcTime) {
		return formatDate(new Date(utcTime));
	}

    /**
     * Return a Calendar instance with clock zero offset;
     * </p>
     * <blockquote><pre>
     *  final Calendar calendarWithoutOffset = calendarWithoutOffset();
     *  final long utc = calendarWithoutOffset.getTimeInMillis();</pre>
     * </blockquote>
     *
     * @return Calendar instance
     */
    public static Calendar calendarWithoutOffset() {
        final Calendar calendar = Calendar.getInstance(Locale.CHINA);
        final int offsetMillis = calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -offsetMillis);
        return calendar;
    }

}
