package com.badlogic.gdx.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import com.badlogic.gdx.b.AdLoader;

/**
 * The house-ad engine (com.badlogic.gdx.b) under the names the activity calls.
 */
public class AdConfig extends AdLoader {

    public static void init(Activity activity, String platform, String imei, boolean isPurchased,
                            int orientation, SharedPreferences prefs, String channel) {
        AdLoader.init(activity, platform, imei, isPurchased, orientation, prefs, channel);
    }

    // The bundled and stored lists, with their images
    public static void setupAdapters() {
        loadLocalConfig();
    }

    // The server's lists, properties and images, in the background
    public static void startServices() {
        loadConfig();
    }
}
