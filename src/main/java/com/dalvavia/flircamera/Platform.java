/*
 * Gathers device-level helpers: the app version code, the torch LED driven through a sysfs file, a
 * check read from a persist property file for whether the IR camera is mounted, a cached system
 * serial number, and temperature formatting handed to TemperatureUnit. Hardware paths differ
 * between KitKat and later builds. Version and serial end up in every thermal image's Exif record
 * through FlirHandler.capture.
 */
package com.dalvavia.flircamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.dalvavia.flircamera.model.TemperatureUnit;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Platform {
    public static final int IMAGE_FILE_KEY = 0xA72F0624;
    public static final float VERIFICATION_TOLERANCE = 1.0f;
    private static final float MIN_BACKGROUND_TEMP = 0.0f;
    private static final float MAX_BACKGROUND_TEMP = 655.35f;
    public static final int PREVENT_POWER_KEY = 0x80000000;

    public static final float CAMERA_ASPECT = 1.77777778f;
    public static final float FLIR_ASPECT = 1.3333334f;

    /**
     * Stays 0 until setVersionNumber succeeds.
     */
    public static int versionNumber = 0;
    /**
     * 0 means not read yet; a failed read stores -1, which is cached so the file is not read
     * again.
     */
    private static int serialNumber;

    private static final String IR_CAM_PROPERTY = "persist.ir.mounted";
    private final static String PERSIST_PROPERTY_PATH = "/persist/dalvavia.prop";

    public static void setVersionNumber(Context context) {
        try {
            versionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CameraApplication.error("Could not get version number");
        }
    }

    private static void setTorchPower(int power) {
        // Accepted range is 0 to 7 inclusive; anything else throws before the file is touched.
        if (power < 0 || power > 7)
            throw new IllegalArgumentException("Torch power must be a value between 0-7");

        String torchPath = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? "/sys/class/i2c-dev/i2c-3/device/3-0033/torch_power" : "/sys/devices/soc/757a000.i2c/i2c-6/6-0033/leds/tps6105x-led0/brightness";

        try {
            FileOutputStream powerControl = new FileOutputStream(torchPath);
            // Writes a single byte, so power 7 becomes byte 55, the character '7'.
            powerControl.write(power + 48); //Increase power values by ascii '0'
            powerControl.close();
        } catch (Exception e) {
            // Any failure, such as a missing file, is only logged.
            CameraApplication.error("Settings torch power failed with exception: ", e.getMessage());
        }
    }

    /**
     * Torch goes to full power now and off after durationMs; new Handler() binds to the calling
     * thread's Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public static void flash(int durationMs) {
        setTorchPower(7);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setTorchPower(0);
            }
        }, durationMs);
    }

    public static boolean isIrCameraMounted() {

        try (BufferedReader reader = new BufferedReader(new FileReader(PERSIST_PROPERTY_PATH))) {
            Map<String, String> settings = new HashMap<>();

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is split at ':' into key and value, e.g. "persist.ir.mounted:1"; a
                // line without a colon throws and makes the whole check return false.
                String[] keyValue = line.split(":");
                settings.put(keyValue[0], keyValue[1]);
            }

            // IR cam is mounted only if the property is explicitly set to "1"
            return settings.containsKey(IR_CAM_PROPERTY) && settings.get(IR_CAM_PROPERTY).equals("1");
        } catch (FileNotFoundException e) {
            // File does not exist -> dalvavia persist file was not added to this image
            return true;
        } catch (Exception e) {
            // File does exist, but an exception occurred while reading. Do not believe in reading errors on dalvavia persist file
            return false;
        }
    }

    public static int getSerialNumber() {
        if (Platform.serialNumber == 0) {
            BufferedReader reader = null;
            try {
                String path = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ? "/sys/class/i2c-dev/i2c-4/device/4-0031/system_serial" : "/sys/devices/soc/75b8000.i2c/i2c-10/10-0031/system_serial";
                reader = new BufferedReader(new FileReader(path));
                String serial = reader.readLine();
                // parseInt throws on a missing or non-numeric line, which the general catch turns
                // into -1.
                Platform.serialNumber = Integer.parseInt(serial);
            } catch (FileNotFoundException e) {
                CameraApplication.error("system_serial not found.");

                Platform.serialNumber = -1;
            } catch (Exception e) {
                CameraApplication.error("Failed parsing system_serial");

                Platform.serialNumber = -1;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return Platform.serialNumber;
    }

    public static String getTemperatureAsString(float kelvin, TemperatureUnit.Units unit, float min, float max) {
        return TemperatureUnit.getTemperatureAsString(kelvin,
                unit,
                min,
                max);
    }

    /**
     * Same formatting as getTemperatureAsString, but with the fixed MIN_BACKGROUND_TEMP and
     * MAX_BACKGROUND_TEMP bounds instead of caller-supplied ones.
     */
    public static String getBackgroundTemperatureAsString(float kelvin, TemperatureUnit.Units unit) {
        return TemperatureUnit.getTemperatureAsString(kelvin,
                unit,
                MIN_BACKGROUND_TEMP,
                MAX_BACKGROUND_TEMP);
    }
}
