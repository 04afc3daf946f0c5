/*
 * Dialog button handler that clears MQUtils.exitDialog, then calls IBase MQExit and
 * MQHelper.NativeDestroy, and finishes the activity last.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    final MQUtils utils;

    ExitClickListener(MQUtils utils) {
        this.utils = utils;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        utils.exitDialog = null;
        IBase.getInstance().MQExit();
        MQHelper.NativeDestroy();
        utils.activity.finish();
    }
}
