/*
 * Closes the web view through the handler when the back key is pressed.
 */
package com.garririx.sdk;

import android.view.KeyEvent;
import android.view.View;

/**
 * The back key closes the web view; other keys go on as usual.
 */
class WebViewKeyListener implements View.OnKeyListener {
    final MQHandler handler;

    WebViewKeyListener(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is matched, so each press closes once; the ACTION_UP that follows
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            handler.closeWebView(0);
            return true;
        }
        return false;
    }
}
