/*
 * Dialog button handler whose onClick does nothing, for buttons that need no action.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

final class NoOpCancelClickListener implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int id) {
    }

}
