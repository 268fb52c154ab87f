/*
 * Stand-in for Google Maps (a map renderer and service, not to be had here): what a new marker
 * holds.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
