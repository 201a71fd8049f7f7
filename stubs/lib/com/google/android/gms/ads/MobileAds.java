// Stand-in for Google Play services ads (com.google.android.gms.ads.MobileAds): the ad service is not
// available here, so initialising it does nothing and no ad is ever fetched.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up: this ad service never loads an ad. */
    public static void initialize(Context context, String applicationCode) {
    }
}
