/*
 * Converts a battery broadcast into percent text for MQHelper's battery-changed message.
 */
package com.garririx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Turns each battery broadcast into the battery text of the status line.
 */
class MQReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Multiplying before dividing keeps integer precision: level 37 with scale 50 gives 3700 /
        // 50 = 74.
        MQHelper.sendMessage(MQHelper.MSG_BATTERYCHANGED, "电量: " + level * 100 / scale + "%");
    }
}
