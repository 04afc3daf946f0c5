/*
 * Receives broadcasts that carry a "reason" extra, logs the matching ones and calls the activity's
 * pause.
 */
package com.garririx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pauses the game when the system dialogs close for the home key or the recent apps.
 */
class HomeKeyEventReceiver extends BroadcastReceiver {
    final MQActivity activity;

    HomeKeyEventReceiver(MQActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String reason = intent.getStringExtra("reason");
        // The constant comes first in each equals, so a missing extra (null) does not throw and
        // matches neither reason.
        if ("homekey".equals(reason) || "recentapps".equals(reason)) {
            MQUtils.dumpD("home key: " + reason);
            activity.pause();
        }
    }
}
