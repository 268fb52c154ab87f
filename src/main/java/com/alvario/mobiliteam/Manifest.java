package com.alvario.mobiliteam;

/**
 * Holds the MAPS_RECEIVE permission name as a constant so code can refer to it.
 */
public final class Manifest {    public static final class permission {
        public static final String MAPS_RECEIVE="com.alvario.mobiliteam.googlemaps.MAPS_RECEIVE";
    }
}
