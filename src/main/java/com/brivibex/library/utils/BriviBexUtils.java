package com.brivibex.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BriviBexUtils {
    private static final Random random = new Random();

    /** The current local time, as the ad events' "showTime" reports it */
    public static String GetCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean CheckAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Draws one key with probability proportional to its weight: with weights 3, 2 and 1 the
     * first comes up half the time. Returns "" when there is nothing to draw.
     */
    public static String GetHouseAd(Map<String, Integer> houseAds) {
        int weightSum = 0;
        for (int weight : houseAds.values()) {
            weightSum += weight;
        }
        if (weightSum <= 0) {
            return "";
        }
        int r = random.nextInt(weightSum);
        for (Map.Entry<String, Integer> entry : houseAds.entrySet()) {
            r -= entry.getValue();
            if (r < 0) {
                return entry.getKey();
            }
        }
        return "";
    }
}
