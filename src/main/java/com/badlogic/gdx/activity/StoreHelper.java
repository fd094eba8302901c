package com.badlogic.gdx.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.badlogic.gdx.b.AdLoader;
import com.badlogic.gdx.b.HttpUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Store pages and plain HTTP text for the game activity and its ad managers.
 */
public class StoreHelper {

    // The server's property (stored by the house-ad engine) holding the developer's store id
    private static final String MORE_GAMES_KEY = "moreGamesId";

    // The store page of an app
    public static void openStore(String packageName) {
        open("market://details?id=" + packageName);
    }

    // The developer's page; its id comes with the house-ad server's properties
    public static void openMoreGames() {
        open("https://play.google.com/store/apps/dev?id=" + AdLoader.prefs.getString(MORE_GAMES_KEY, ""));
    }

    private static void open(String url) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(activity, "Market Not Found", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // The body of a GET as text, "" on any failure
    public static String fetchText(String url) {
        try {
            return HttpUtil.get(url, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
