/*
 * Runnable that waits 1.5 s, then asks MQRebootService to launch the activity named by the
 * intent's "name" extra.
 */
package com.garririx.sdk;

import android.content.Intent;
import android.os.SystemClock;

class RebootDelayRunnable implements Runnable {
    final MQRebootService service;
    final Intent intent;

    RebootDelayRunnable(MQRebootService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        SystemClock.sleep(1500);
        // The intent must carry extras; otherwise getExtras returns null and this throws.
        service.launchActivity(this.intent.getExtras().getString("name"));
    }
}
