/*
 * Runnable that calls MQHelper.NativeDestroy when run, so the call can be posted to another
 * thread.
 */
package com.garririx.sdk;

class DestroyRunnable implements Runnable {
    final MQHandler handler;

    DestroyRunnable(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        MQHelper.NativeDestroy();
    }
}
