/*
 * Receives the crop outcome as one JSON string holding result and message.
 */
package com.garririx.sdk.crop;

public interface CropResultListener {
    void OnResultListener(String result);
}
