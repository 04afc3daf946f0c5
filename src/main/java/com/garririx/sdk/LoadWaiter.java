/*
 * Runnable that sleeps delayMs, then polls MQUtils.loadEnd up to 15 times at 200 ms spacing and
 * logs each failed attempt.
 */
package com.garririx.sdk;

import android.os.SystemClock;

class LoadWaiter implements Runnable {

    final MQUtils utils;
    final long delayMs;

    LoadWaiter(MQUtils utils, long delayMs) {
        this.utils = utils;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        SystemClock.sleep(delayMs);
        // It gives up about 3000 ms after delayMs (15 × 200) and takes no further action.
        for (int i = 0; i < 15; i++) {
            if (utils.loadEnd()) {
                break;
            }
            MQUtils.dumpE("wait: " + i);
            SystemClock.sleep(200);
        }
    }
}
