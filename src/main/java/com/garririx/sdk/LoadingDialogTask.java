package com.garririx.sdk;

import android.app.Activity;
import android.text.TextUtils;

class LoadingDialogTask implements Runnable {
    final MQUtils utils;
    final String message;
    final Activity activity;
    final boolean cancellable;

    LoadingDialogTask(MQUtils mQUtils, String str, Activity activity, boolean paramBoolean) {
        this.utils = mQUtils;
        this.message = str;
        this.activity = activity;
        this.cancellable = paramBoolean;
    }

    @Override
    public void run() {
        MQUtils.dumpD("load beg: " + message);
        // A null activity shows nothing. An existing dialog is reused and relabelled rather than
        // stacked. It is never cancelable by back press.
        if (activity != null) {
            if (this.utils.loadTask == null){
                this.utils.loadTask = new LoadingDialog(activity);
            }else{
                MQUtils.dumpE("重入: " + message);
            }

            this.utils.loadTask.setLabel(message);
            this.utils.loadTask.setAllowDismiss(cancellable);
            this.utils.loadTask.setMessage(TextUtils.isEmpty(message) ? "" : message);
            this.utils.loadTask.setIndeterminate(true);
            this.utils.loadTask.setCancelable(false);
            this.utils.loadTask.show();
        }
    }
}
