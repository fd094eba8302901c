package com.brivibex.library.utils;

import android.util.Log;

import com.brivibex.library.BriviBexActivity;

/**
 * Debug lines reach the Android log only while BriviBexActivity.isDebug is set; errors always do.
 */
public class BriviBexLog {
    private static final String TAG = "BriviBex";

    public static void Debug(String tag, String msg) {
        if (BriviBexActivity.isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void Debug(String msg) {
        Debug(TAG, msg);
    }

    public static void ERROR(String tag, String msg) {
        Log.e(tag, msg);
    }
}
