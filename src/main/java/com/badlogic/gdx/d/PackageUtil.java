package com.badlogic.gdx.d;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

public class PackageUtil {

    // The installed apps, keyed by package name; house ads with these ids are skipped
    public static Map<String, Boolean> getInstalledPackages(Activity activity) {
        Map<String, Boolean> map = new HashMap<>();
        for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
            map.put(info.packageName, true);
        }
        return map;
    }
}
