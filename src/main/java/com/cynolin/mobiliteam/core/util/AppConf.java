/*
 * Holds a compile-time flag that the libraries test before writing debug logs.
 */
package com.cynolin.mobiliteam.core.util;

public class AppConf {

    /**
     * Turns the libraries' debug logging on; a release build keeps it off.
     */
    public static final boolean DEBUG = false;
}
