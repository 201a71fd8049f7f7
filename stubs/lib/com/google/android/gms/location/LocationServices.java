// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices): hands
// out the FusedLocationProviderClient stand-in, which reads the device's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
