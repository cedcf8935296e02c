/*
 * Static helpers that turn times into text with a fresh SimpleDateFormat on each call, in the
 * default locale and time zone, so day and AM/PM names follow the device language.
 */
package com.dorvedor.fun;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GeneralFuntion {
	public static Context acContext;

	/** Log list: 2012-03-05 */
	public static String formatDate(long million) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(million));
	}

	/** Log detail: 2012-03-05 Monday */
	public static String formatDate1(long million) {
		return new SimpleDateFormat("yyyy-MM-dd EEEE").format(new Date(million));
	}

	/** Memo dates: 2012-03-05 */
	public static String formatDate(Calendar calendar) {
		// Goes through milliseconds, so the calendar's own time zone is dropped and the default
		// one is used.
		return formatDate(calendar.getTimeInMillis());
	}

	/** Lock-screen clock: 21:07, or 09:07 PM */
	public static String formatTime(boolean use24, Calendar calendar) {
		return new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm a").format(calendar.getTime());
	}

	/** Lock-screen date in the pattern chosen in the settings (arrays.xml, dateformat). */
	public static String formatDate(String dateformat, Calendar calendar) {
		// An invalid pattern string throws IllegalArgumentException.
		return new SimpleDateFormat(dateformat).format(calendar.getTime());
	}
}
