/*
 * ProgressDialog in the device default light theme that also carries a label string and an
 * allowDismiss flag for callers to set and read.
 */
package com.garririx.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

class LoadingDialog extends ProgressDialog {
    private String label;
    /**
     * Stays false until setAllowDismiss is called.
     */
    private boolean allowDismiss = false;

    public LoadingDialog(Context context) {
        super(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    public void setAllowDismiss(boolean allow) {
        this.allowDismiss = allow;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
