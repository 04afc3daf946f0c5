/*
 * Dialog click handler with an empty onClick, for places that need a listener but no action.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener() {
    }

    public void onClick(DialogInterface dialog, int id) {
    }
}
