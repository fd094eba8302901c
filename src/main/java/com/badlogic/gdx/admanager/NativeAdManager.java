package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.badlogic.gdx.AdAdapter;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdType;

/**
 * The house native ad as an image in the middle of the game's layout.
 */
public class NativeAdManager {
    private final ImageView view;
    private String houseId = "";

    // The native ad is a house ad: the AdMob id and the game's callback are not used
    public NativeAdManager(Activity activity, String adId, RelativeLayout root, AdAdapter adAdapter) {
        view = new ImageView(activity);
        view.setAdjustViewBounds(true);
        view.setOnClickListener(v -> HouseAd.click(houseId, AdType.nativeAd, "native"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(view, params);
    }

    // Prepares the least-shown native ad, its showing counted
    public void load() {
        houseId = AdChooser.nextNativeAd(true);
        HouseAd.setImage(view, houseId, AdType.nativeAd);
    }

    public boolean isLoaded() {
        return houseId.length() > 0;
    }

    public void show() {
        if (!isLoaded()) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
