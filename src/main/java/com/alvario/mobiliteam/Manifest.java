package com.alvario.mobiliteam;

/**
 * Holds the MAPS_RECEIVE and APP_BROADCAST permission names as constants so code can refer to them.
 */
public final class Manifest {    public static final class permission {
        public static final String MAPS_RECEIVE="com.alvario.mobiliteam.googlemaps.MAPS_RECEIVE";
        /** Only apps signed like this one hold it: the app's own receivers ask it of a sender. */
        public static final String APP_BROADCAST="com.alvario.mobiliteam.permission.APP_BROADCAST";
    }
}
