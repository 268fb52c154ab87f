/*
 * Stand-in for Google Maps (a map renderer and service, not to be had here): the fragment that
 * holds a map. Its view is a plain frame in which the map shows info windows.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMap() == null ? null : mapView;
    }

    private FrameLayout mapView;

    /** The map, or null before the fragment is attached. */
    public GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            mapView = new FrameLayout(getActivity());
            map = new GoogleMap(mapView);
        }
        return map;
    }
}
