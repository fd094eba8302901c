package com.badlogic.gdx.util;

import android.content.Context;

public class PlatformUtil {

    // The app's identity sent to the servers: its package name
    public static String getPlatform(Context context) {
        return context.getPackageName();
    }

    // The app's version name, "" when it cannot be read
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
