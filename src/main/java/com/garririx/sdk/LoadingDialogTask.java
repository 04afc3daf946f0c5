/*
 * Shows the shared loading dialog kept on the given MQUtils, for posting to a UI thread as a
 * Runnable. A dialog that already exists is reused and relabelled, with an error log, and a null
 * activity makes the task do nothing.
 */
package com.garririx.sdk;

import android.app.Activity;
import android.text.TextUtils;

class LoadingDialogTask implements Runnable {
    final MQUtils utils;
    final String message;
    final Activity activity;
    final boolean cancellable;

    LoadingDialogTask(MQUtils utils, String message, Activity activity, boolean cancellable) {
        this.utils = utils;
        this.message = message;
        this.activity = activity;
        this.cancellable = cancellable;
    }

    @Override
    public void run() {
        MQUtils.dumpD("load beg: " + message);
        if (activity != null) {
            if (this.utils.loadDialog == null){
                this.utils.loadDialog = new LoadingDialog(activity);
            }else{
                MQUtils.dumpE("重入: " + message);
            }

            this.utils.loadDialog.setLabel(message);
            this.utils.loadDialog.setAllowDismiss(cancellable);
            this.utils.loadDialog.setMessage(TextUtils.isEmpty(message) ? "" : message);
            this.utils.loadDialog.setIndeterminate(true);
            // Back-key cancelling stays off; whether the dialog may be dismissed is controlled
            // only through setAllowDismiss(cancellable).
            this.utils.loadDialog.setCancelable(false);
            this.utils.loadDialog.show();
        }
    }
}
