package com.quararex.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {

	/**
	 * The date of a time in milliseconds since 1970.
	 */
	public static Date intToDate(long nTime) {
		return new Date(nTime);
	}

	public static String dateToString(Date date, String strPattern) {
		return new SimpleDateFormat(strPattern).format(date);
	}
}
