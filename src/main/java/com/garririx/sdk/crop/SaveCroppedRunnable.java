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
     * Clips at clipSize, scales to the output size, saves, then returns the output path.
     */
    @Override
    public void run() {
        Bitmap clipBt = confirmListener.activity.cropView
                .clip(CropImageHelper.current.clipSize);
        Bitmap scaleBt = BitmapUtil.scale(clipBt,
                CropImageHelper.current.outputWidth, CropImageHelper.current.outputHeight);
        boolean bfinish = BitmapUtil.save(scaleBt,
                CropImageHelper.current.outputPath, CropImageHelper.current.outputFormat,
                false);
        // Success only changes the log line; the caller gets RESULT_OK and the path either way.
        if (bfinish) {
            CropLog.log("success");
        } else {
            CropLog.log("error");
        }
        confirmListener.activity.progressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("path", CropImageHelper.current.outputPath);
        confirmListener.activity.setResult(Activity.RESULT_OK, intent);
        confirmListener.activity.finish();
    }
}
