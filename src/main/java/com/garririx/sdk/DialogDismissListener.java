/*
 * This dialog button listener closes the dialog whichever button was pressed.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final MQHandler handler;

    DialogDismissListener(MQHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
