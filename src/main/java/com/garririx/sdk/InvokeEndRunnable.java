/*
 * Runnable that passes the "method" and "value" strings from a Bundle to MQHelper.NativeInvokeEnd.
 */
package com.garririx.sdk;

import android.os.Bundle;

class InvokeEndRunnable implements Runnable {
    final MQHandler handler;
    final Bundle bundle;

    InvokeEndRunnable(MQHandler handler, Bundle data) {
        this.handler = handler;
        this.bundle = data;
    }

    @Override
    public void run() {
        // A null bundle makes run do nothing, and a missing key gives null for that argument.
        if (bundle != null) {
            MQHelper.NativeInvokeEnd(
                    bundle.getString("method"),
                    bundle.getString("value"));
        }
    }
}
