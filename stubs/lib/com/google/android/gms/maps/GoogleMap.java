// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): the map of a MapView
// stand-in. It draws nothing; it keeps the markers and polylines added to it, the camera target and zoom
// it was moved to and whether the my-location layer is on, and lets them be read back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom = Float.NaN;
    private boolean myLocationEnabled;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** The stand-in has no animation: the camera is where it is asked to go at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * No permission check here; the real map throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /** Null until the camera is first moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** NaN until a zoom is given. */
    public float getCameraZoom() {
        return cameraZoom;
    }
}
