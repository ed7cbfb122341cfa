/*
 * Declares the JNI entry points of the thermal camera library, loaded once when the class is first
 * used, plus enums whose explicit integer codes are what the native calls take. Callers pass codes
 * via getValue, e.g. setSetting(SettingsRef.SCENE_EMISSIVITY.getValue(), value) or
 * setMode(ModeRef.CALIBRATION.getValue()).
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.FlirInfo;

public class FlirNative {
    public static final int MAX_PIXELS_HORIZONTAL = 160;
    public static final int MAX_PIXELS_VERTICAL = 120;

    static {
        // Runs on first use of the class; if the library cannot be loaded, UnsatisfiedLinkError is
        // thrown and no native method is usable.
        System.loadLibrary("flirNativeLib");
    }

    public static native boolean init(int port);

    public static native void setPowerState(int port, int powerState);

    /**
     * Takes a caller-supplied char buffer and returns the frame information as a FlirInfo.
     */
    public static native FlirInfo getImage(char[] data);

    public static native int getCaliValue(int gain, int valueIndex);

    public static native boolean setMode(int mode);

    public static native void stopCapture();

    public static native float setSetting(int setting, float value);

    public static native float getSetting(int setting);

    public static native boolean startCapture();

    public static native boolean setCaliValues(int gain, int o, int r);

    public static native int calcCaliValue(int gain, int valueIndex, float xX, float xY, float yX, float yY);

    public static native boolean performFFC();

    public static native void destroy();

    /**
     * Codes are stored explicitly rather than taken from ordinal, so reordering constants here or
     * in the other enums does not change what the native side receives.
     */
    public enum GainRef {
        AUTO_GAIN(0),
        HIGH_GAIN(1),
        LOW_GAIN(2);

        private int value;

        GainRef(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum ScalingRef {
        AUTO_SCALING(0),
        MANUAL_SCALING(1);

        private int value;

        ScalingRef(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum CaliValueRef {
        CALI_VALUE_O(0),
        CALI_VALUE_R(1);

        private int value;

        CaliValueRef(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum ModeRef {
        NORMAL(0),
        CALIBRATION(1);

        private int value;

        ModeRef(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum SettingsRef {
        GAIN(0),
        SCALING(1),
        SCALING_MIN_TEMP(2),
        SCALING_MAX_TEMP(3),
        SCENE_EMISSIVITY(4),
        SCENE_BACKGROUND_TEMP(5),
        ATM_TRANSMISSION(6),
        ATM_TEMP(7);

        private int value;

        SettingsRef(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
