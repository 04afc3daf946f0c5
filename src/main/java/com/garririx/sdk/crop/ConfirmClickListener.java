/*
 * Confirm button handler that shows the progress dialog, then runs SaveCroppedRunnable on a new
 * thread so saving stays off the UI thread.
 */
package com.garririx.sdk.crop;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final CropActivity activity;

    ConfirmClickListener(CropActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.progressDialog.show();
        new Thread(new SaveCroppedRunnable(this)).start();
    }
}
