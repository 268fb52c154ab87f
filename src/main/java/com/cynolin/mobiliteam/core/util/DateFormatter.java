/*
 * Converts between Date and the server's date text in the device's default time zone. Null or
 * unparseable text raises DateConversionException, with the parse error kept as its cause.
 */
package com.cynolin.mobiliteam.core.util;

import com.cynolin.mobiliteam.core.exception.DateConversionException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts dates to and from the server's format, yyyy-MM-dd'T'HH:mm:ss. The text has no spaces,
 * as it is appended to query strings as it is.
 */
public class DateFormatter {

	private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static String getStringDate(Date date) {
		// A new SimpleDateFormat is made for each call, since one instance must not be used by
		// several threads at once.
		return new SimpleDateFormat(FORMAT, Locale.US).format(date);
	}

	/**
	 * Reads the leading yyyy-MM-dd'T'HH:mm:ss of the text, so fractional seconds or a zone that
	 * the server adds are passed over.
	 */
	public static Date getDate(String date) throws DateConversionException {
		if (date == null)
			throw new DateConversionException("No date given");
		try {
			SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
			// Strict parsing rejects fields out of range, so month 13 fails instead of rolling
			// into the next year.
			format.setLenient(false);
			return format.parse(date);
		} catch (ParseException e) {
			throw new DateConversionException("Not a date: " + date, e);
		}
	}
}
