// Stand-in for Google's AdMob SDK class com.google.android.gms.ads.AdView: a banner view. A load
// answers on a main-looper post: with an ad unit id it shows a plain grey "Ad" bar of the ad size
// and reports onAdLoaded, without one it reports onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError("Missing ad unit ID."));
                }
                return;
            }
            if (getChildCount() == 0) {
                float density = getResources().getDisplayMetrics().density;
                TextView bar = new TextView(getContext());
                bar.setText("Ad");
                bar.setGravity(Gravity.CENTER);
                bar.setBackgroundColor(Color.LTGRAY);
                addView(bar, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    // The stand-in has no refresh timer, so there is nothing to pause or resume.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
