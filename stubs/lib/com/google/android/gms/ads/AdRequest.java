// Stand-in for Google Play services ads (com.google.android.gms.ads.AdRequest): a request that carries
// nothing, since the stand-in ad service never loads an ad.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
