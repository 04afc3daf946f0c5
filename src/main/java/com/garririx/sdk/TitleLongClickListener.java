/*
 * Records the time of the long press in the activity's mBegTime and consumes the event, so no
 * ordinary click follows it.
 */
package com.garririx.sdk;

import android.view.View;

/**
 * A long press on the hidden label arms the factory-reset key for 2 s.
 */
class TitleLongClickListener implements View.OnLongClickListener {
    final MQActivity activity;

    TitleLongClickListener(MQActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        activity.mBegTime = System.currentTimeMillis();
        return true;
    }
}
