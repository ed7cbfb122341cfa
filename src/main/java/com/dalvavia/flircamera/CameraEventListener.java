/*
 * Callbacks for camera availability and saved images; FileSaveWorker calls onImageSaved from its
 * worker thread with the absolute paths of the image and its preview.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.CameraType;

public interface CameraEventListener {
    /**
     * called after an image from one of the cameras is saved
     */
    void onImageSaved(String filePath, String previewFilePath, CameraType cameraType);

    /**
     * called when camera device is available
     *
     * @param cameraType type of the camera
     */
    void onAvailable(CameraType cameraType);

    /**
     * called when camera device is not available
     *
     * @param cameraType type of the camera
     */
    void onNotAvailable(CameraType cameraType);
}
