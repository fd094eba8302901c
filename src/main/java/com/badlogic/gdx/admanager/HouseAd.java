package com.badlogic.gdx.admanager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.badlogic.gdx.activity.StoreHelper;
import com.badlogic.gdx.b.AdChooser;
import com.badlogic.gdx.b.AdImageLoader;
import com.badlogic.gdx.b.AdType;

/**
 * The parts the house ads share: the cached image, the tap and the plain controls.
 */
public class HouseAd {

    // Shows the ad's cached image; an empty id (no ad chosen) clears the view
    public static void setImage(ImageView view, String id, AdType type) {
        view.setImageBitmap(id.length() > 0 ? BitmapFactory.decodeFile(AdImageLoader.getImagePath(id, type)) : null);
    }

    // A tap on a house ad opens the store page of its id (a package name) and reports the click
    public static void click(String id, AdType type, String pos) {
        StoreHelper.openStore(id);
        AdChooser.reportClick(id, type, pos);
    }

    // Placeholder art: a plain coloured button with its word
    public static Button button(Activity activity, String word, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(word);
        button.setBackgroundColor(Color.DKGRAY);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(listener);
        return button;
    }

    public static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
