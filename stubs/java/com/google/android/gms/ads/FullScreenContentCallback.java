// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.FullScreenContentCallback: the
// events of a full-screen ad's show; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
