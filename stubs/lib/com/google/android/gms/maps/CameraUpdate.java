// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move made
// by CameraUpdateFactory: the target to centre on and, when one is given, the zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /** NaN when the update keeps the current zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
