/*
 * Runnable that forwards a low-memory notice to MQHelper.NativeOnLowMemory when run.
 */
package com.garririx.sdk;

class LowMemoryRunnable implements Runnable {
    final MQUtils utils;

    LowMemoryRunnable(MQUtils utils) {
        this.utils = utils;
    }

    @Override
    public void run() {
        MQHelper.NativeOnLowMemory();
    }
}
