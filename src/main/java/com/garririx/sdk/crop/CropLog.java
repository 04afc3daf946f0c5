/*
 * Sends crop-flow messages to the debug log under one shared tag.
 */
package com.garririx.sdk.crop;

import android.util.Log;

public class CropLog {
    public static void log(String message) {
        Log.d("CropImage", message);
    }
}
