package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.badlogic.gdx.AdAdapter;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * The AdMob banner at the bottom of the game's layout; the house banner takes its place until an
 * AdMob banner has loaded.
 */
public class BannerAdManager {
    // Seconds between banner refreshes
    private static final float REFRESH_SECONDS = 30f;

    private final Activity activity;
    private final FrameLayout container;
    private final AdView adView;
    private final ImageView houseBanner;
    private boolean adLoaded = false;
    private String houseId = "";
    private String pos = "";
    private float elapsed = 0f;

    // The game has no callback for banners, so adAdapter is not kept
    public BannerAdManager(Activity activity, String adId, RelativeLayout root, AdAdapter adAdapter) {
        this.activity = activity;
        container = new FrameLayout(activity);
        houseBanner = new ImageView(activity);
        houseBanner.setScaleType(ImageView.ScaleType.FIT_XY);
        houseBanner.setOnClickListener(v -> HouseAd.click(houseId, AdType.bannerAd, pos));
        container.addView(houseBanner, new FrameLayout.LayoutParams(HouseAd.dp(activity, 320), HouseAd.dp(activity, 50)));

        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adId);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded = true;
                houseBanner.setVisibility(View.GONE);
            }
        });
        container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        root.addView(container, params);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void show(String url) {
        pos = url;
        if (!adLoaded) {
            showHouseBanner();
        }
        container.setVisibility(View.VISIBLE);
        container.bringToFront();
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    // Called by the game every frame, on its own thread
    public void update(float deltaTime) {
        elapsed += deltaTime;
        if (elapsed < REFRESH_SECONDS) {
            return;
        }
        elapsed = 0f;
        activity.runOnUiThread(() -> refresh());
    }

    // A new AdMob banner; meanwhile a shown house banner moves on to the next least-shown one
    private void refresh() {
        adView.loadAd(new AdRequest.Builder().build());
        if (!adLoaded && container.getVisibility() == View.VISIBLE) {
            showHouseBanner();
        }
    }

    // The least-shown house banner, its showing counted
    private void showHouseBanner() {
        houseId = AdChooser.nextBannerAd(true);
        HouseAd.setImage(houseBanner, houseId, AdType.bannerAd);
        houseBanner.setVisibility(houseId.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void onPause() {
        adView.pause();
    }

    public void onResume() {
        adView.resume();
    }

    public void onDestroy() {
        adView.destroy();
    }
}
