/*
 * Formats distances in metres as kilometres or miles; Locale.US keeps the decimal point, so 1500 m
 * gives "1.50" km and 1609.344 m gives "1.00" miles.
 */
package com.cynolin.mobiliteam.core.util;

import java.util.Locale;

/**
 * Distances for display, from metres, with two decimals.
 */
public class Conversions {

	public static String meterToKm(float meters) {
		return String.format(Locale.US, "%.2f", meters / 1000f);
	}

	public static String meterToMiles(float meters) {
		return String.format(Locale.US, "%.2f", meters / 1609.344f);
	}
}
