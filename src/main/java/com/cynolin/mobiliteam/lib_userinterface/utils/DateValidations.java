/*
 * Resolves relative date offsets written like "+1y-2m+3w-4d" against today at midnight, and
 * compares or formats calendars against them.
 */
package com.cynolin.mobiliteam.lib_userinterface.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateValidations {


    /**
     * Compares the given date, with its time cleared, against the relative date described by the validation.
     */
    public static int validate(Calendar calendar, String validation) {
        int val1[] = new int[3];
        int val2[] = new int[3];
        Calendar today = getRelativeDate(validation, 0);
        // Clears the caller's calendar to midnight in place, so the object passed in is changed.
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);

        val1[0] = calendar.get(Calendar.DATE);
        val1[1] = calendar.get(Calendar.MONTH);
        val1[2] = calendar.get(Calendar.YEAR);

        val2[0] = today.get(Calendar.DATE);
        val2[1] = today.get(Calendar.MONTH);
        val2[2] = today.get(Calendar.YEAR);


        // Negative when the date falls before the target, 0 when it is the same day, positive when
        // it falls after.
        return calendar.compareTo(today);
    }

    /**
     * Returns the next or previous date of the current day.
     */
    public static Calendar getRelativeDate(String validation, int currentValue) {
        // Each unit is read from its first match only, so "+1d+2d" gives one day; the sign class
        // also admits '|'.
        Pattern p1 = Pattern.compile("[+|-]\\d*y");
        Pattern p2 = Pattern.compile("[+|-]\\d*m");
        Pattern p3 = Pattern.compile("[+|-]\\d*w");
        Pattern p4 = Pattern.compile("[+|-]\\d*d");
        Pattern p5 = Pattern.compile("-|[0-9]+");

        int year = getNumericValue(validation, p1);
        int month = getNumericValue(validation, p2);
        int weak = getNumericValue(validation, p3);
        int day = getNumericValue(validation, p4);

        Calendar calendar = new GregorianCalendar();
        calendar.add(Calendar.YEAR, year);
        // currentValue adds extra months on top of the parsed month offset.
        calendar.add(Calendar.MONTH, month + currentValue);
        calendar.add(Calendar.DATE, day);
        calendar.add(Calendar.WEEK_OF_YEAR, weak);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        return calendar;
    }

    /**
     * Returns the signed number of the first match, without its unit letter, or 0.
     */
    private static int getNumericValue(String validation, Pattern p) {
        int value = 0;
        Matcher m = p.matcher(validation);
        if (m.find()) {
            String number = m.group(0).replace("+", "");
            // Drops the unit letter, so "-12m" gives -12. A sign with no digits, as in "+d",
            // leaves an empty number, and parseInt throws NumberFormatException to the caller.
            value = Integer.parseInt(number.substring(0, number.length() - 1));
        }
        return value;
    }

    public static String getDateFormate(Calendar calendar) {
        String date = "";

        // Day and month as two digits and the year as four, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        date = sdf.format(calendar.getTime());


        return date;
    }
}
