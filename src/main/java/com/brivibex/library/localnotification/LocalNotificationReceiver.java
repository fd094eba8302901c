/*
 * Runs when one of the scheduled alarms fires. It rebuilds the notification from the extras that
 * createLocalNotification wrote, on the channel created by init, and posts it under the same id
 * the alarm used.
 */
package com.brivibex.library.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the notification that LocalNotificationFacade scheduled; tapping it opens the named
 * activity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is both the request code of the tap intent and the notification id. Scheduling
        // the same id again therefore replaces the tap intent and any copy of the notification
        // still shown. A missing extra gives 0.
        int id = intent.getIntExtra(LocalNotificationFacade.EXTRA_ID, 0);
        // The class name is resolved within this app's package. NEW_TASK is needed to start an
        // activity from outside one, and SINGLE_TOP reuses the activity if it is already on top.
        Intent open = new Intent()
                .setClassName(context, intent.getStringExtra(LocalNotificationFacade.EXTRA_ACTIVITY))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On API 26 and later, a notification on a channel that init never created is not shown.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, LocalNotificationFacade.CHANNEL_ID)
                : new Notification.Builder(context);
        // The title is the app's own label. The timestamp is the moment of posting, shown only
        // when the extra asks for it, and auto-cancel removes the notification once tapped.
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(intent.getStringExtra(LocalNotificationFacade.EXTRA_MESSAGE))
                .setTicker(intent.getStringExtra(LocalNotificationFacade.EXTRA_TICKER))
                .setOngoing(intent.getBooleanExtra(LocalNotificationFacade.EXTRA_ONGOING, false))
                .setShowWhen(intent.getBooleanExtra(LocalNotificationFacade.EXTRA_WHEN, false))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
