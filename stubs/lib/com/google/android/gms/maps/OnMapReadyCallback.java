// Stand-in for Google Play services maps (com.google.android.gms.maps.OnMapReadyCallback): receives the
// GoogleMap of a MapView or SupportMapFragment stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
