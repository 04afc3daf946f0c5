/*
 * Runs on the Timer's thread and only posts an empty message, so the report is read in
 * CrashReportHandler.handleMessage on the main thread.
 */
package com.garririx.sdk;

import java.util.TimerTask;

/**
 * Each tick of the crash service's timer hands the pending report to the service's handler.
 */
class PendingReportTask extends TimerTask {
    final MQCrashService service;

    PendingReportTask(MQCrashService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.handler.sendEmptyMessage(0);
    }
}
