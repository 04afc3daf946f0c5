/*
 * On any button, asks the activity's permission helper to request the permissions captured when
 * the dialog was built.
 */
package com.garririx.sdk;

import android.content.DialogInterface;

class PermissionDialogListener implements DialogInterface.OnClickListener {
    final MQActivity activity;
    final String[] permissions;

    PermissionDialogListener(MQActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.mPermissionHelper.requestPermissions(permissions);
    }
}
