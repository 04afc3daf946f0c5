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
        Bitmap clipBt = confirmListener.activity.cropView
                .clip(CropImageHelper.current.clipSize);
        Bitmap scaleBt = BitmapUtil.scale(clipBt,
                CropImageHelper.current.outputWidth, CropImageHelper.current.outputHeight);
        boolean bfinish = BitmapUtil.save(scaleBt,
                CropImageHelper.current.outputPath, CropImageHelper.current.outputFormat,
                false);
        if (bfinish) {
            CropLog.log("success");
        } else {
            CropLog.log("error");
        }
        confirmListener.activity.progressDialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("path", CropImageHelper.current.outputPath);
        confirmListener.activity.setResult(bfinish ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        confirmListener.activity.finish();
    }
}
