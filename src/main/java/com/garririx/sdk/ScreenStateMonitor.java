/*
 * Watches screen-on and screen-off broadcasts and forwards them to one ScreenListener. setListener
 * stores the listener and then registers the inner receiver on the given context for both actions,
 * so unregister belongs only after setListener. The receiver then calls onScreenOn or onScreenOff
 * for each matching broadcast.
 */
package com.garririx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.Method;

public class ScreenStateMonitor {
    /**
     * Looked up by reflection in the constructor; if PowerManager has no isScreenOn method it
     * stays null and the error is only printed.
     */
    private static Method isScreenOnMethod;
    private Context context;
    private ScreenListener listener = null;
    private ScreenReceiver receiver = null;

    public ScreenStateMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
        try {
            isScreenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void setListener(ScreenListener listener) {
        // The listener is set before registering, so it is already in place when broadcasts start
        // to arrive.
        this.listener = listener;
        this.register();
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    private void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, intentFilter);
    }

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();
    }

    private class ScreenReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                listener.onScreenOff();
            }
        }
    }
}
