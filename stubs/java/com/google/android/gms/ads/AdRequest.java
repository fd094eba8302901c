// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.AdRequest: a request that
// carries nothing; the stand-in's loads depend only on the ad unit id.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
