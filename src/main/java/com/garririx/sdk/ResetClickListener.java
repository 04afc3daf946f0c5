/*
 * Dialog button handler that only clears MQUtils.exitDialog and leaves the app running.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

class ResetClickListener implements DialogInterface.OnClickListener {
    final MQUtils utils;

    ResetClickListener(MQUtils utils) {
        this.utils = utils;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        utils.exitDialog = null;
    }

}
