/*
 * Stand-in for Google Maps (a map renderer and service, not to be had here): a marker on the map;
 * showing its info window hands it to the map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map's side of a marker. */
    public interface Host {
        void showInfoWindow(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private String snippet;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }
}
