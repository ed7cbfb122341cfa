/*
 * Drives the thermal camera through FlirNative: open initializes and powers the module on the
 * selected port and starts capture, reporting onReady or onFailed on the UI thread, while close
 * stops capture, powers off and destroys the native state. Callers store a frame and its FlirInfo
 * in the public fields; capture wraps them with an Exif record and passes them to the listener on
 * the calling thread.
 */
package com.dalvavia.flircamera;

import android.os.Build;

import com.dalvavia.flircamera.model.CameraType;
import com.dalvavia.flircamera.model.Exif;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.view.MainActivity;

public class FlirHandler {

    public static final int Width = 1024;
    public static final int Height = 768;
    /**
     * Native port index: 1 on KitKat devices, 0 otherwise; the same port is used for init and both
     * power calls.
     */
    int port = 0;

    private CameraHandlerEventListener listener;
    /**
     * The activity this class is created from.
     */
    private final MainActivity parent;



    public byte[] data;
    public FlirInfo flirInfo;


    public FlirHandler(CameraHandlerEventListener listener, MainActivity parent) {
        this.listener = listener;
        this.parent = parent;

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            port = 1;
    }

    public void open() {

        // Short-circuit: capture is not started when initialization fails.
        if (initializeFlir() && FlirNative.startCapture()) {
            parent.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onReady(CameraType.Flir);
                }
            });
        } else {

            parent.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onFailed(CameraType.Flir);
                }
            });

        }

    }

    public void close()
    {
        FlirNative.stopCapture();

        FlirNative.setPowerState(port, 0);
        FlirNative.destroy();
    }

    private boolean initializeFlir() {
        if (!FlirNative.init(port))
            return false;

        FlirNative.setPowerState(port, 1);

        try {
            // Waits 100 ms after powering on before open goes on to start capture; an interrupt
            // only cuts the wait short.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    public void capture() {
        // Only data is checked; flirInfo must also be set, since its fields are read below.
        if(data == null)
            throw new IllegalStateException("data must be set!");

        Exif exif = new Exif();
        exif.imageKey = Platform.IMAGE_FILE_KEY;
        exif.version = Platform.versionNumber;
        exif.serial = Platform.getSerialNumber();
        exif.minTemp = flirInfo.mMinTemp;
        exif.maxTemp = flirInfo.mMaxTemp;
        exif.temp = flirInfo.mSpotTemp;
        exif.emissivity = flirInfo.mEmissivity;
        exif.backgroundTemp = flirInfo.mBackgroundTemp;

        listener.onCaptureComplete(CameraType.Flir, data, exif);
    }
}
