package com.badlogic.gdx.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the given task when the store broadcasts that the purchases were updated.
 */
public class BillingReceiver extends BroadcastReceiver {
    private final Runnable onUpdated;

    public BillingReceiver(Runnable onUpdated) {
        this.onUpdated = onUpdated;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onUpdated.run();
    }
}
