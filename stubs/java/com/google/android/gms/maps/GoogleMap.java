// Stand-in for Google Maps' GoogleMap: draws nothing; keeps the markers added and the last camera asked for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void clear() {
        markers.clear();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public CameraUpdate getCamera() {
        return camera;
    }
}
