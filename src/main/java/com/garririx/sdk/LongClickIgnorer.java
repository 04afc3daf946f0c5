/*
 * Long-click listener that returns false, so the long click is not consumed.
 */
package com.garririx.sdk;

import android.view.View;

class LongClickIgnorer implements View.OnLongClickListener {
    final MQHandler handler;

    LongClickIgnorer(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
