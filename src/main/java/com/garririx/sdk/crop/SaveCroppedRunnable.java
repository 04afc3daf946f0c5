/*
 * Worker-thread job that clips the CropActivity's image, saves it to
 * CropImageHelper.current.outputPath and returns that path to the activity's caller.
 */
package com.garririx.sdk.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

class SaveCroppedRunnable implements Runnable {
    final ConfirmClickListener confirmListener;

    SaveCroppedRunnable(ConfirmClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Clips at clipSize, scales to the output size, saves, then returns the output path, with
     * RESULT_CANCELED when the save failed.
     */
    @Override
    public void run() {
        // Reads the shared CropImageHelper.current settings, so they must stay unchanged while the
        // save runs.
        Bitmap clipped = confirmListener.activity.cropView
                .clip(CropImageHelper.current.clipSize);
        Bitmap scaled = BitmapUtil.scale(clipped,
                CropImageHelper.current.outputWidth, CropImageHelper.current.outputHeight);
        boolean saved = BitmapUtil.save(scaled,
                CropImageHelper.current.outputPath, CropImageHelper.current.outputFormat,
                false);
        // CropLog records only a fixed word, so the cause of a failed save is not logged.
        if (saved) {
            CropLog.log("success");
        } else {
            CropLog.log("error");
        }
        confirmListener.activity.progressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("path", CropImageHelper.current.outputPath);
        confirmListener.activity.setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        confirmListener.activity.finish();
    }
}
