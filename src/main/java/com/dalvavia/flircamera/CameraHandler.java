/*
 * Wraps the legacy android.hardware.Camera for the standard camera and reports to a
 * CameraHandlerEventListener with CameraType.Camera. open must succeed before setParameters or
 * capture, since both use the camera directly; then setPreviewTexture and startPreview show the
 * preview, capture hands JPEG bytes to onCaptureComplete, and release frees the device.
 */
package com.dalvavia.flircamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.view.MainActivity;

import java.io.IOException;
import java.util.List;

/**
 * Camera camera class
 * Controls the android standard camera
 */
public class CameraHandler {

    /**
     * The event listener
     */
    private final CameraHandlerEventListener listener;
    /**
     * The activity this class is created from.
     */
    private final MainActivity parent;

    /**
     * True only after Camera.open returned a device; release clears it and derives its result from
     * it.
     */
    private boolean opened;
    private Camera camera;

    public CameraHandler(CameraHandlerEventListener listener, MainActivity parent) {
        this.listener = listener;
        this.parent = parent;
    }

    public Camera getCamera() {
        return this.camera;
    }

    public boolean open() {
        try {
            camera = Camera.open();
            opened = camera != null;
        } catch (Exception e) {
            CameraApplication.error("Failed to open camera.");
        }
        // The ready or failed notice is posted to the UI thread; the return value carries success
        // too.
        parent.runOnUiThread(new Runnable() {
            public void run() {
                if (opened) listener.onReady(CameraType.Camera);
                else listener.onFailed(CameraType.Camera);
            }
        });
        return opened;
    }

    /**
     * Reads all given supported preview and picture sizes
     * and selects the preview size that is closest to the given size.
     * Selects highest picture size.
     *
     * @param width  minimum preview surface width
     * @param height minimum preview surface height
     */
    public void setParameters(final int width, final int height) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        if (supportedPreviewSizes.size() > 0) {
            int selectedIndex;

            // Walks the list until the first size narrower or shorter than requested; stepping
            // back one gives the smallest covering size when the list runs from large to small.
            // Example: sizes 1920x1080, 1280x720, 640x480 with request 1000x600 break at index 2
            // and select 1280x720.
            for (selectedIndex = 0; selectedIndex < supportedPreviewSizes.size(); ++selectedIndex) {
                if (supportedPreviewSizes.get(selectedIndex).width < width
                        || supportedPreviewSizes.get(selectedIndex).height < height) {
                    break;
                }
            }

            //selectedIndex of last number that is bigger than preview surface
            if (selectedIndex > 0) {
                // If even the first size is too small, index 0 stays and the first listed size is
                // used; if none is too small, the loop ends at size() and this steps back to the
                // last entry.
                --selectedIndex;
            }

            parameters.setPreviewSize(supportedPreviewSizes.get(selectedIndex).width,
                    supportedPreviewSizes.get(selectedIndex).height);
        }

        long numberOfPixels = -1;
        int selectedIndex = -1;
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        // Keeps the picture size with the most pixels; on equal counts the earlier entry wins
        // because the comparison is strict.
        for (int index = 0; index < supportedPictureSizes.size(); ++index) {
            long pixelCount = supportedPictureSizes.get(index).width * supportedPictureSizes.get(index).height;

            if (pixelCount > numberOfPixels) {
                numberOfPixels = pixelCount;
                selectedIndex = index;
            }
        }

        parameters.setPictureSize(supportedPictureSizes.get(selectedIndex).width,
                supportedPictureSizes.get(selectedIndex).height);
        parameters.setRotation(180);
        camera.setParameters(parameters);
    }

    /**
     * Starts camera preview.
     *
     * @return true if camera exists.
     */
    public boolean startPreview() {
        CameraApplication.debug("CameraHandler startPreview");
        if (camera != null) {
            camera.startPreview();
            return true;
        }

        return false;
    }

    /**
     * Stops camera preview.
     *
     * @return true if camera exists.
     */
    public boolean stopPreview() {
        CameraApplication.debug("CameraHandler stopPreview");
        if (camera != null) {
            camera.stopPreview();
            return true;
        }

        return false;
    }

    /**
     * Sets surface texture.
     *
     * @return false if setting the texture failed, true otherwise.
     */
    public boolean setPreviewTexture(SurfaceTexture surface) {
        // A missing camera falls through to true; only an IOException from the camera gives false.
        try {
            if (camera != null) {
                camera.setPreviewTexture(surface);
                return true;
            }
        } catch (IOException e) {
            CameraApplication.error("Failed to set preview texture.");
            return false;
        }
        return true;
    }

    public void capture() {
        try {
            // takePicture stops the preview, so the callback restarts it before handing over the
            // bytes; no Exif is attached for this camera type.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    CameraHandler.this.startPreview();
                    listener.onCaptureComplete(CameraType.Camera, data, null);
                }
            });
        } catch (RuntimeException e) {
            // Also reached when no camera is open, since the resulting NullPointerException is a
            // RuntimeException.
            listener.onCaptureFailed(CameraType.Camera);
        }
    }

    /**
     * Returns true when no device is held afterwards, including when none was ever opened.
     */
    public boolean release() {
        if (camera != null) {
            camera.release();
            camera = null;
            opened = false;
        }
        return !opened;
    }
}
