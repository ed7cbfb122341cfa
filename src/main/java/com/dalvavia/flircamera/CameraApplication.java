/*
 * Holds the app-wide objects for the camera activity: two background workers and the
 * configuration, camera, storage and calibration managers, all built from one activity. The file
 * worker is handed to the camera manager, and both workers reach the storage manager through this
 * object while processing requests, so this object must outlive them until exit has joined them.
 * Static debug and error helpers send all logging under one tag.
 */
package com.dalvavia.flircamera;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvavia.flircamera.manager.CalibrationManager;
import com.dalvavia.flircamera.manager.CameraManager;
import com.dalvavia.flircamera.manager.ConfigurationManager;
import com.dalvavia.flircamera.manager.PaletteManager;
import com.dalvavia.flircamera.manager.StorageManager;
import com.dalvavia.flircamera.view.MainActivity;

/**
 * Main application class, contains all managers.
 *
 */
public class CameraApplication {

    public static final String MODULE = "ThermalCamera";
    public static final String PREFERENCES_NAME = "ThermalCameraPreferences";
    /**
     * Field initializers run before the constructor body, so both worker threads are already
     * started when the managers are built and the camera manager receives a live file worker.
     */
    public final FileSaveWorker fileWorker = new FileSaveWorker(this);
    public final ExifWorker exifWorker = new ExifWorker(this);
    public final ConfigurationManager configurationManager;
    public final CameraManager cameraManager;
    public final StorageManager storageManager;
    public final CalibrationManager calibrationManager;

    /**
     * Constructs the application and its managers.
     *
     * @param parent activity that is the base context.
     */
    public CameraApplication(MainActivity parent) {
        this.configurationManager = new ConfigurationManager(parent.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE), parent);
        this.cameraManager = new CameraManager(fileWorker, configurationManager, parent);
        this.storageManager = new StorageManager(parent.getBaseContext());
        this.calibrationManager = new CalibrationManager(parent.getBaseContext());
    }

    /**
     * Stops the file and exif worker threads and waits for them to finish.
     */
    public void exit() {
        // finish only sets a stop flag; each worker still drains its queue before its run loop
        // returns, and join waits for that. The exif worker is stopped only once the file worker
        // has ended, because each image that it saves queues its Exif data there.
        fileWorker.finish();

        try {
            fileWorker.join();
            exifWorker.finish();
            exifWorker.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Gets the storage manager
     *
     * @return storage manager
     */
    public StorageManager getStorageManager() {
        return storageManager;
    }

    /**
     * Creates a debug log message.
     *
     * @param args array of arguments to be joined.
     */
    public static void debug(Object... args) {
        // Arguments are concatenated through their toString with no separator, e.g. debug("took ",
        // 12, " ms") logs "took 12 ms".
        String message = TextUtils.join("", args);
        Log.d(MODULE, message);
    }

    /**
     * Creates an error log message.
     *
     * @param args array of arguments to be joined.
     */
    public static void error(Object... args) {
        String message = TextUtils.join("", args);
        Log.e(MODULE, message);
    }

    public void setActivePaletteTypeById(int id) {
        configurationManager.setSelectedPalette(PaletteManager.getActivePaletteTypeById(id));
    }

    public void initFlir() {
        calibrationManager.loadCalibrationData();

        configurationManager.configureIrModule();
    }

    public enum ApplicationState {
        Camera,
        Flir
    }
}
