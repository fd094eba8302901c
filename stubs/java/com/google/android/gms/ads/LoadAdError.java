// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.LoadAdError: the error an ad
// load fails with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
