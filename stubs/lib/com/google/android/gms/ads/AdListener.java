// Stand-in for Google Play services ads (com.google.android.gms.ads.AdListener): the callback an ad
// calls when it is closed. The stand-in ad service never shows an ad, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
