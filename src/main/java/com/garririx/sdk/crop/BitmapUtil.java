/*
 * Bitmap helpers for the crop flow: filtered scaling, and writing a bitmap to a file with optional
 * recycling afterwards.
 */
package com.garririx.sdk.crop;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap to path in the given format; true when the file was written.
     */
    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format, boolean recycle) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Quality 100 is passed for every format; PNG is lossless and ignores it.
            boolean written = bitmap.compress(format, 100, out);
            out.close();
            return written;
        } catch (IOException e) {
            CropLog.log("save " + path + ": " + e);
            return false;
        } finally {
            // The bitmap is recycled in finally, so it is freed even when the write failed; with
            // recycle true the caller must not draw it again.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }
}
