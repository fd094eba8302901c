/*
 * Shows one house icon ad, a single ImageView added to the root layout once and repositioned on
 * each showing. Each public show variant passes a horizontal and a vertical RelativeLayout rule to
 * show(), which takes the first candidate from AdChooser, raises its stored show count, sets its
 * image and places it at 64 dp square with the given pixel margins. With no candidate the icon is
 * hidden.
 */
package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.badlogic.gdx.b.AdCandidate;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdLoader;
import com.badlogic.gdx.b.AdType;

import java.util.ArrayList;

/**
 * A house icon ad in a corner of the game's layout, its margins in pixels.
 */
public class IconAdManager {
    /**
     * Side of the icon in dp; at density 2.0 HouseAd.dp turns 64 into 128 px.
     */
    private static final int ICON_DP = 64;

    private final Activity activity;
    private final ImageView view;
    private String houseId = "";
    /**
     * The url argument of the last showing, sent as the click position.
     */
    private String pos = "";

    public IconAdManager(Activity activity, RelativeLayout root) {
        this.activity = activity;
        view = new ImageView(activity);
        // Reads houseId and pos at tap time, so a tap reports the icon currently shown.
        view.setOnClickListener(v -> HouseAd.click(houseId, AdType.iconAd, pos));
        root.addView(view);
    }

    public void showLeft(String url, int xBorder, int yBorder) {
        show(url, xBorder, yBorder, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    public void showRight(String url, int xBorder, int yBorder) {
        show(url, xBorder, yBorder, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
    }

    public void showLeftBottom(String url, int xBorder, int yBorder) {
        show(url, xBorder, yBorder, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    public void showRightBottom(String url, int xBorder, int yBorder) {
        show(url, xBorder, yBorder, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    public void showBottom(String url, int yBorder) {
        // Centred horizontally, so the x margin is 0 and only yBorder applies.
        show(url, 0, yBorder, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    // The least-shown icon, placed by the two rules with the margins, its showing counted
    private void show(String url, int xBorder, int yBorder, int horizontalRule, int verticalRule) {
        ArrayList<AdCandidate> candidates = AdChooser.getIconAdCandidates();
        if (candidates.isEmpty()) {
            hide();
            return;
        }
        // First in the list: the least shown when sorting is on, otherwise the earliest in config
        // order.
        AdCandidate chosen = candidates.get(0);
        houseId = AdLoader.iconAdIds[chosen.index];
        pos = url;
        // Same key that AdChooser reads, so a count of 2 becomes 3 and the next showing prefers
        // another icon with fewer showings.
        AdLoader.prefs.edit().putInt(houseId + "_showTimes_iconad", chosen.showTimes + 1).apply();
        HouseAd.setImage(view, houseId, AdType.iconAd);

        int size = HouseAd.dp(activity, ICON_DP);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        // Margins are raw pixels with no dp conversion; showLeft(url, 10, 10) puts the icon 10 px
        // from the left and top edges.
        params.setMargins(xBorder, yBorder, xBorder, yBorder);
        view.setLayoutParams(params);
        view.setVisibility(View.VISIBLE);
        // Brought to the front so views added to the root later do not cover it.
        view.bringToFront();
    }
}
