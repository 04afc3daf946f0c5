/*
 * Retries the crash service's pending report. Each message bumps the service's shared retryCount
 * on the main thread, splits the report at its first '|' into the two arguments of
 * MQCrashService.send, and sends them on a new thread. The outcome is posted back to this
 * main-looper handler, so pendingReport is read and cleared only on the main thread.
 */
package com.garririx.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sends the pending report off the main thread. Once the server has answered 2xx for it, or after 3
 * tries, the report is dropped and the timer stopped, unless a newer report has replaced it.
 */
class CrashReportHandler extends Handler {
    final MQCrashService service;

    CrashReportHandler(MQCrashService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        final String report = service.pendingReport;
        if (report == null) {
            return;
        }
        final int tries = ++service.retryCount;
        final int split = report.indexOf('|');
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MQCrashService.send(report.substring(0, split), report.substring(split + 1)) || tries >= 3) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // This compares by reference. A report that replaced this one while
                            // the send ran is a different object, so it is kept.
                            if (service.pendingReport == report) {
                                service.clearPendingCrash();
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
