/*
 * Global debug switch, off unless code reassigns this public static field.
 */
package com.fortysevendeg.util;

public class AppConf {

    public static boolean DEBUG = false;
}
