/*
 * Keeps one AdMob interstitial ready and falls back to a house full ad when none is loaded. load()
 * fills the interstitial field asynchronously, and closing a shown interstitial triggers the next
 * load(). Both show methods run on the UI thread; show() takes the loaded interstitial and clears
 * the field, or else opens the house dialog. The house dialog is a single full-screen Dialog built
 * once and reused: each showing swaps in the image and the houseId and houseScene fields that its
 * click listener reads. isHouseAdLoaded only peeks at the next full ad, without counting a
 * showing.
 */
package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.badlogic.gdx.AdAdapter;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * The AdMob interstitial, with the house full ad as its fallback.
 */
public class FullScreenAdManager {
    /**
     * Log tag for load failures.
     */
    private static final String TAG = "FullScreenAdManager";

    private final Activity activity;
    private final String adId;
    /**
     * Null means no interstitial is ready; set by the load callback and cleared on failure or when
     * shown.
     */
    private InterstitialAd interstitialAd;

    private final Dialog houseDialog;
    private final ImageView houseImage;
    private String houseId = "";
    /**
     * The scene passed to the showing, sent as the click position when the house image is tapped.
     */
    private String houseScene = "";

    // The game has no callback for full ads, so adAdapter is not kept
    public FullScreenAdManager(Activity activity, String adId, AdAdapter adAdapter) {
        this.activity = activity;
        this.adId = adId;

        // Full-screen, untitled theme so the house image covers the screen like an interstitial.
        houseDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout layout = new FrameLayout(activity);
        houseImage = new ImageView(activity);
        houseImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        houseImage.setOnClickListener(v -> HouseAd.click(houseId, AdType.fullAd, houseScene));
        layout.addView(houseImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Close sits in the top end corner over the image; closing the house dialog starts no new
        // load.
        layout.addView(HouseAd.button(activity, "Close", v -> houseDialog.dismiss()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        houseDialog.setContentView(layout);
    }

    public void load() {
        InterstitialAd.load(activity, adId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The next one loads as soon as this one is closed
                        load();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failed load is not retried here; the next attempt comes only from another
                // load() call.
                Log.d(TAG, "Interstitial failed to load: " + error.getMessage());
                interstitialAd = null;
            }
        });
    }

    public boolean isLoaded() {
        return interstitialAd != null;
    }

    // The interstitial when one is loaded, else the house full ad
    public void show(String scene) {
        // runOnUiThread runs at once when already on the UI thread, otherwise it posts the work.
        activity.runOnUiThread(() -> {
            if (interstitialAd == null) {
                showHouseAdNow(scene);
                return;
            }
            // An interstitial shows once
            InterstitialAd ad = interstitialAd;
            // Cleared before showing, so isLoaded() is false while the ad is up and until the
            // reload started by its dismissal completes.
            interstitialAd = null;
            ad.show(activity);
        });
    }

    public boolean isHouseAdLoaded() {
        // With the flag false the show count is unchanged, so checking does not use up a showing.
        return AdChooser.nextFullAd(false).length() > 0;
    }

    public void showHouseAd(String scene) {
        activity.runOnUiThread(() -> showHouseAdNow(scene));
    }

    // The least-shown full ad, its showing counted
    private void showHouseAdNow(String scene) {
        String id = AdChooser.nextFullAd(true);
        // With no full ad that has a cached image, nothing is shown and the caller gets no signal.
        if (id.length() == 0) {
            return;
        }
        houseId = id;
        houseScene = scene;
        HouseAd.setImage(houseImage, id, AdType.fullAd);
        houseDialog.show();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        // Dismissed so the house dialog's window does not outlive the activity.
        houseDialog.dismiss();
    }
}
