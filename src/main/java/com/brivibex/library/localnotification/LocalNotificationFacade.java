/*
 * Schedules each notification as a one-shot alarm on the elapsed-realtime clock; the alarm carries
 * a broadcast intent whose extras hold everything LocalNotificationReceiver needs to build it. On
 * Android 8 and later, init must run before any alarm fires, because the receiver posts to the
 * channel that init creates. The only state kept is a string set of ids in private shared
 * preferences. cancelNotifications rebuilds a matching pending intent for each stored id, cancels
 * it, then empties the set and dismisses shown notifications.
 */
package com.brivibex.library.localnotification;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

/**
 * Local notifications: an alarm fires LocalNotificationReceiver after the delay, and the receiver
 * posts the notification. The ids of scheduled alarms are kept so cancelNotifications can cancel
 * them in a later launch too.
 */
public class LocalNotificationFacade {
    /**
     * The receiver reads the intent with these same keys, so they are package-private; renaming a
     * key on one side only makes the receiver get null or its default.
     */
    static final String CHANNEL_ID = "local_notification";
    static final String EXTRA_ACTIVITY = "activity";
    static final String EXTRA_TICKER = "ticker";
    static final String EXTRA_ONGOING = "ongoing";
    static final String EXTRA_WHEN = "when";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_ID = "id";
    /**
     * SharedPreferences can store a set only as strings, so ids are kept as their decimal text and
     * parsed back with Integer.parseInt when cancelling.
     */
    private static final String PREFERENCES = "local_notification";
    private static final String IDS_KEY = "ids";

    /** Creates the notification channel and, from Android 13, asks for the right to notify */
    public static void init(Activity activity, String channelName) {
        // Channels exist only from API 26; older builders in the receiver take no channel. Calling
        // again with the same channel id keeps the channel and can update its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            activity.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous and scheduling does not wait for it; on Android 13 and
            // later, until it is granted, the receiver's notify call shows nothing.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    /**
     * The delay is measured on the elapsed clock, so wall-clock changes do not move the alarm and
     * time spent asleep still counts. For example, delaySeconds 3600 fires about 3,600,000 ms
     * after this call.
     */
    public static void createLocalNotification(Context context, String activityClassName, int delaySeconds, String ticker, boolean ongoing, boolean when, String message, int id) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class)
                .putExtra(EXTRA_ACTIVITY, activityClassName)
                .putExtra(EXTRA_TICKER, ticker)
                .putExtra(EXTRA_ONGOING, ongoing)
                .putExtra(EXTRA_WHEN, when)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_ID, id);
        // The id is the request code, so each id has its own alarm and a new one replaces it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L keeps the sum in long: 3,000,000 s would be 3,000,000,000 ms, which
        // exceeds int's 2,147,483,647. set is inexact from API 19, so the system may deliver the
        // alarm somewhat late.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, pendingIntent);

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The set returned by getStringSet must not be modified, so it is copied first. A repeated
        // id collapses into one entry, and the set only grows until cancelNotifications clears it.
        Set<String> ids = new HashSet<>(preferences.getStringSet(IDS_KEY, new HashSet<>()));
        ids.add(String.valueOf(id));
        preferences.edit().putStringSet(IDS_KEY, ids).apply();
    }

    /** Cancels every scheduled alarm and removes the notifications already shown */
    public static void cancelNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (String id : preferences.getStringSet(IDS_KEY, new HashSet<>())) {
            // The lookup intent has no extras, but pending-intent matching ignores extras; the
            // receiver component plus the id as request code are enough to find the alarm.
            // FLAG_NO_CREATE makes this return null rather than create a new intent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id),
                    new Intent(context, LocalNotificationReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            // Null means the system holds no matching pending intent, as after a reboot, so there
            // is nothing to cancel.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the pending intent itself, not only the alarm, makes later
                // FLAG_NO_CREATE lookups for this id return null.
                pendingIntent.cancel();
            }
        }
        // The ids are cleared even when no intent was found. cancelAll dismisses every
        // notification this app posted, not only those scheduled here.
        preferences.edit().remove(IDS_KEY).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
