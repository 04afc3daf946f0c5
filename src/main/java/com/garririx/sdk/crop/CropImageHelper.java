/*
 * Chains two activity results through the static current. startCrop fills a Request and opens the
 * picker under REQUEST_PICTURE. handleActivityResult then decodes the picture into current and
 * opens CropActivity under REQUEST_CROP, whose result becomes the listener's JSON answer. Every
 * result must be handed to handleActivityResult, which ignores other request codes, and current
 * stays shared with the crop classes until the next startCrop replaces it.
 */
package com.garririx.sdk.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.garririx.sdk.MQActivity;
import com.garririx.sdk.MQHelper;
import com.garririx.sdk.MQUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Picks a picture from the gallery or the camera, has CropActivity crop it, and answers the listener
 * with {"result":"success","message":path} or {"result":"error","message":""}.
 */
public class CropImageHelper {
    // Clear of PermissionHelper's request codes 1 and 2, since every result reaches both helpers.
    static final int REQUEST_PICTURE = 3;
    static final int REQUEST_CROP = 4;

    /**
     * The crop in progress, read by CropActivity and SaveCroppedRunnable.
     */
    static class Request {
        Bitmap sourceBitmap;
        int clipSize;
        int outputWidth;
        int outputHeight;
        String outputPath;
        Bitmap.CompressFormat outputFormat;
        CropResultListener listener;
    }

    /**
     * One crop runs at a time: a second startCrop before the first answers takes over, and every
     * later answer goes to the new listener.
     */
    static Request current = null;

    private final MQActivity activity;

    public CropImageHelper(MQActivity activity) {
        this.activity = activity;
    }

    /**
     * source 0 is the gallery, 1 the camera. An empty path or "0" saves under the writable folder.
     * The clip is square, so shape is not used, and the file is written at full quality.
     */
    public void startCrop(int source, String path, int shape, int width, int height, int quality,
                          CropResultListener listener) {
        Request request = new Request();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // This is four fifths of the shorter screen side: 1080x1920 gives 1080 * 4 / 5 = 864
        // pixels.
        request.clipSize = Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5;
        request.outputWidth = width;
        request.outputHeight = height;
        request.outputPath = (TextUtils.isEmpty(path) || path.equals("0"))
                ? MQUtils.getWritablePath(activity) + "/portrait.jpg" : path;
        // The extension picks the format, ignoring case. Anything not ending in .png, the default
        // portrait.jpg included, is written as JPEG.
        request.outputFormat = request.outputPath.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        request.listener = listener;
        // Stored before the launch because both results come back later to handleActivityResult,
        // which reads current.
        current = request;

        Intent intent;
        if (source == 1) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        }
        activity.startActivityForResult(intent, REQUEST_PICTURE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICTURE) {
            // A cancelled pick or a missing intent answers with an error at once and never opens
            // CropActivity.
            if (resultCode != Activity.RESULT_OK || data == null) {
                answer(MQHelper.ERROR, "");
                return;
            }
            current.sourceBitmap = decode(data);
            activity.startActivityForResult(new Intent(activity, CropActivity.class), REQUEST_CROP);
        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The crop activity's "path" extra becomes the success message.
                answer(MQHelper.SUCCESS, data.getStringExtra("path"));
            } else {
                answer(MQHelper.ERROR, "");
            }
        }
    }

    /**
     * The camera hands back a small picture in the "data" extra, the gallery a content URI.
     */
    private Bitmap decode(Intent data) {
        // Tried first because a camera result carries a bitmap itself; without one, the content
        // URI is read.
        Bitmap thumbnail = data.getParcelableExtra("data");
        if (thumbnail != null) {
            return thumbnail;
        }
        try {
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            CropLog.log("decode: " + e);
            return null;
        }
    }

    private void answer(String result, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(MQHelper.RESULT, result);
            obj.put(MQHelper.MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The listener always gets a JSON string; a failed put leaves that key out instead of
        // skipping the answer.
        current.listener.OnResultListener(obj.toString());
    }
}
