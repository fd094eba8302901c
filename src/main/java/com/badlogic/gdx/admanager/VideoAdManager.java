/*
 * Keeps one AdMob rewarded ad ready and tells the game on close whether the reward was earned.
 * load() fills the field asynchronously; show() runs on the UI thread, takes the ad, resets the
 * reward flag and lets the reward listener set it. The dismissal callback passes the flag to the
 * game, then loads the next ad. With no ad loaded, show() does nothing and the game gets no
 * callback.
 */
package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.util.Log;

import com.badlogic.gdx.AdAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * The AdMob rewarded video; on close the game learns whether the reward was earned.
 */
public class VideoAdManager {
    private static final String TAG = "VideoAdManager";

    private final Activity activity;
    private final String adId;
    private final AdAdapter adAdapter;
    private RewardedAd rewardedAd;
    /**
     * Per-showing flag: reset in show(), set by the reward listener, read at dismissal.
     */
    private boolean rewarded = false;

    public VideoAdManager(Activity activity, String adId, AdAdapter adAdapter) {
        this.activity = activity;
        this.adId = adId;
        this.adAdapter = adAdapter;
    }

    public void load() {
        RewardedAd.load(activity, adId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Reported before the next load so the game gets the result of this
                        // showing; the flag keeps its value until the next show().
                        adAdapter.videoAdCallBack(rewarded);
                        load();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.d(TAG, "Rewarded ad failed to load: " + error.getMessage());
                // A failed load is not retried here; isLoaded() stays false until another load()
                // succeeds.
                rewardedAd = null;
            }
        });
    }

    public boolean isLoaded() {
        return rewardedAd != null;
    }

    public void show() {
        activity.runOnUiThread(() -> {
            if (rewardedAd == null) {
                // No ad ready: the call returns silently and videoAdCallBack is not called.
                return;
            }
            // A rewarded ad shows once; the reward is earned during the show
            RewardedAd ad = rewardedAd;
            rewardedAd = null;
            // Reset so a reward earned in an earlier showing does not carry over to this one.
            rewarded = false;
            ad.show(activity, item -> rewarded = true);
        });
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
