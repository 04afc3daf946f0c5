/*
 * Runnable that passes the share result string given at construction to MQHelper.NativeShareEnd
 * when run.
 */
package com.garririx.sdk;

class ShareEndRunnable implements Runnable {
    final MQHandler handler;
    final String shareData;

    ShareEndRunnable(MQHandler handler, String result) {
        this.handler = handler;
        shareData = result;
    }

    @Override
    public void run() {
        MQHelper.NativeShareEnd(shareData);
    }
}
