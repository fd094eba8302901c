// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.interstitial.InterstitialAd.
// A load answers on a main-looper post: loaded when the ad unit id is non-empty, else
// onAdFailedToLoad. show opens the plain placeholder of FullScreenAd.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd extends FullScreenAd {

    private InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                loadCallback.onAdFailedToLoad(new LoadAdError("Missing ad unit ID."));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void show(Activity activity) {
        showPlaceholder(activity);
    }
}
