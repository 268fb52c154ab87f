/*
 * Stand-in for Google Maps (a map renderer and service, not to be had here): what part of the
 * world the camera shows.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class Projection {

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /** Zoom 0 shows the whole world; each zoom level halves the span around the camera's target. */
    public VisibleRegion getVisibleRegion() {
        double halfSpan = 180 / Math.pow(2, camera.zoom);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, target.latitude - halfSpan / 2), Math.max(-180, target.longitude - halfSpan)),
                new LatLng(Math.min(90, target.latitude + halfSpan / 2), Math.min(180, target.longitude + halfSpan))));
    }

    public static final class VisibleRegion {

        public final LatLngBounds latLngBounds;

        VisibleRegion(LatLngBounds latLngBounds) {
            this.latLngBounds = latLngBounds;
        }
    }
}
