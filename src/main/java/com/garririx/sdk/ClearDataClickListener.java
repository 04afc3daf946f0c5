/*
 * Dialog button handler that shows a delete message, removes the app's writable data directory and
 * then restarts the app through MQUtils.
 */
package com.garririx.sdk;

import android.content.Context;
import android.content.DialogInterface;

final class ClearDataClickListener implements DialogInterface.OnClickListener {

    final Context context;

    ClearDataClickListener(Context context) {
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int id) {
        IBase.getInstance().getMQUtils().loadBegin("delete ...");
        MQUtils.removeFile(MQUtils.getWritablePath(context));
        MQUtils.reboot();
    }
}
