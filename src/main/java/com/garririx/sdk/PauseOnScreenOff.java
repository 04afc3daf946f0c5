/*
 * Screen listener that logs and calls MQActivity.pause when the screen turns off, and ignores
 * screen-on events.
 */
package com.garririx.sdk;

class PauseOnScreenOff implements ScreenStateMonitor.ScreenListener {
    final MQActivity activity;

    PauseOnScreenOff(MQActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
        MQUtils.dumpD("screen off");
        activity.pause();
    }
}
