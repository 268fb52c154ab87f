/*
 * Global debug switch, on unless code reassigns this public static field.
 */
package com.google.zxing.util;

public class AppConf {

    public static boolean DEBUG = true;
}
