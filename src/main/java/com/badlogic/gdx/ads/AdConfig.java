package com.badlogic.gdx.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import com.badlogic.gdx.b.b_2;

/**
 * The house-ad engine (com.badlogic.gdx.b) under the names the activity calls.
 */
public class AdConfig extends b_2 {

    public static void init(Activity activity, String platform, String imei, boolean isPurchased,
                            int channel, SharedPreferences prefs, String tag) {
        a(activity, platform, imei, isPurchased, channel, prefs, tag);
    }

    // The bundled and stored lists, with their images
    public static void setupAdapters() {
        c();
    }

    // The server's lists, properties and images, in the background
    public static void startServices() {
        b();
    }
}
