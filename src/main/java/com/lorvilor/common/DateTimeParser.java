/*
 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone, through one shared
 * formatter.
 */
package com.lorvilor.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeParser {

	public static final SimpleDateFormat mFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static String formatDateTime(long timeinMillis) {
		return mFormatter.format(new Date(timeinMillis));
	}
}
