/*
 * Callbacks from CameraHandler and FlirHandler: onReady and onFailed arrive on the UI thread after
 * open, and onCaptureComplete carries the image bytes, with a null Exif for the standard camera.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;

/**
 * Event handler for camera events
 */
public interface CameraHandlerEventListener {
    /**
     * called when capture has completed
     *
     * @param data raw data buffer
     * @param exif exif header
     */
    void onCaptureComplete(CameraType cameraType, byte[] data, Exif exif);

    /**
     * called when capture has failed
     */
    void onCaptureFailed(CameraType cameraType);

    void onFailed(CameraType cameraType);

    void onReady(CameraType cameraType);
}
