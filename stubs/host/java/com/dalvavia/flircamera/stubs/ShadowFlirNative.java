/*
 * Stand-in for the IR module's JNI library (flirNativeLib), a device that can't be had here: a
 * Robolectric shadow of FlirNative, whose class is listed in instrumentedPackages so that its
 * System.loadLibrary does nothing. It simulates a 160x120 sensor looking at a scene whose centre
 * (the spot) and background have the temperatures that setScene gives, in Kelvin, as a black body
 * would show them. Each gain reads them with an error of its own until calibration values correct
 * it; emissivity and background settings turn the readings into object temperatures.
 */
package com.dalvavia.flircamera.stubs;

import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.model.FlirInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FlirNative.class)
public class ShadowFlirNative {
    private static final int WIDTH = FlirNative.MAX_PIXELS_HORIZONTAL;
    private static final int HEIGHT = FlirNative.MAX_PIXELS_VERTICAL;
    private static final int SPOT_RADIUS = 20;
    /**
     * Per gain (auto, high, low): the reading's slope and offset before calibration, and the range
     * the gain measures, in Kelvin.
     */
    private static final float[] ERROR_SLOPE = {1f, 1.01f, 0.98f};
    private static final float[] ERROR_OFFSET = {0f, -1.5f, 8f};
    private static final float[] RANGE_MIN = {233.15f, 233.15f, 233.15f};
    private static final float[] RANGE_MAX = {423.15f, 423.15f, 873.15f};
    /**
     * Calibration values as calcCaliValue gives them: R in 1/10000, O in 1/100 Kelvin.
     */
    private static final int R_SCALE = 10000;
    private static final int O_SCALE = 100;

    private static boolean present;
    private static float spot;
    private static float background;
    private static float[] settings;
    private static int[][] caliValues;
    private static int mode;

    static {
        reset();
    }

    public static void reset() {
        present = true;
        spot = 308.15f;
        background = 293.15f;
        settings = new float[]{0f, 0f, 273.15f, 373.15f, 1f, 293.15f, 1f, 293.15f};
        caliValues = new int[][]{{0, R_SCALE}, {0, R_SCALE}, {0, R_SCALE}};
        mode = FlirNative.ModeRef.NORMAL.getValue();
    }

    /**
     * Says whether the module answers init and startCapture; a test or a run sets it.
     */
    public static void setPresent(boolean isPresent) {
        present = isPresent;
    }

    public static void setScene(float spotKelvin, float backgroundKelvin) {
        spot = spotKelvin;
        background = backgroundKelvin;
    }

    @Implementation
    protected static boolean init(int port) {
        return present;
    }

    @Implementation
    protected static void setPowerState(int port, int powerState) {
    }

    @Implementation
    protected static boolean startCapture() {
        return present;
    }

    @Implementation
    protected static void stopCapture() {
    }

    @Implementation
    protected static void destroy() {
    }

    @Implementation
    protected static boolean performFFC() {
        return present;
    }

    @Implementation
    protected static boolean setMode(int newMode) {
        mode = newMode;
        return true;
    }

    @Implementation
    protected static float setSetting(int setting, float value) {
        settings[setting] = value;
        return value;
    }

    @Implementation
    protected static float getSetting(int setting) {
        return settings[setting];
    }

    /**
     * Works out the correction that maps the measured points yX, yY onto the references xX, xY
     * (calibrated = R * measured + O).
     */
    @Implementation
    protected static int calcCaliValue(int gain, int valueIndex, float xX, float xY, float yX, float yY) {
        float r = (xX - xY) / (yX - yY);
        if (valueIndex == FlirNative.CaliValueRef.CALI_VALUE_R.getValue()) {
            return Math.round(r * R_SCALE);
        }
        return Math.round((xX - r * yX) * O_SCALE);
    }

    /**
     * Its callers pass the gain, then O, then R.
     */
    @Implementation
    protected static boolean setCaliValues(int gain, int o, int r) {
        caliValues[gain][FlirNative.CaliValueRef.CALI_VALUE_O.getValue()] = o;
        caliValues[gain][FlirNative.CaliValueRef.CALI_VALUE_R.getValue()] = r;
        return true;
    }

    @Implementation
    protected static int getCaliValue(int gain, int valueIndex) {
        return caliValues[gain][valueIndex];
    }

    @Implementation
    protected static FlirInfo getImage(char[] data) {
        int gain = (int) settings[FlirNative.SettingsRef.GAIN.getValue()];
        if (gain == FlirNative.GainRef.AUTO_GAIN.getValue()) {
            gain = Math.max(spot, background) < RANGE_MAX[1] ? 1 : 2;
        }
        FlirInfo info = new FlirInfo();
        info.mSpotTemp = read(spot, gain);
        float backgroundReading = read(background, gain);
        info.mMinTemp = Math.min(info.mSpotTemp, backgroundReading);
        info.mMaxTemp = Math.max(info.mSpotTemp, backgroundReading);
        info.mRangeMinTemp = RANGE_MIN[gain];
        info.mRangeMaxTemp = RANGE_MAX[gain];
        info.mEmissivity = settings[FlirNative.SettingsRef.SCENE_EMISSIVITY.getValue()];
        info.mBackgroundTemp = settings[FlirNative.SettingsRef.SCENE_BACKGROUND_TEMP.getValue()];
        info.mAtmTransm = settings[FlirNative.SettingsRef.ATM_TRANSMISSION.getValue()];
        info.mAtmTemp = settings[FlirNative.SettingsRef.ATM_TEMP.getValue()];
        info.mManualScaling = settings[FlirNative.SettingsRef.SCALING.getValue()] != 0f;
        info.mCalibrationMode = mode == FlirNative.ModeRef.CALIBRATION.getValue();
        info.mStability = 1f;
        info.mPixelsX = WIDTH;
        info.mPixelsY = HEIGHT;

        float low = info.mManualScaling ? settings[FlirNative.SettingsRef.SCALING_MIN_TEMP.getValue()] : info.mMinTemp;
        float high = info.mManualScaling ? settings[FlirNative.SettingsRef.SCALING_MAX_TEMP.getValue()] : info.mMaxTemp;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int dx = x - WIDTH / 2;
                int dy = y - HEIGHT / 2;
                float temperature = dx * dx + dy * dy <= SPOT_RADIUS * SPOT_RADIUS ? info.mSpotTemp : backgroundReading;
                float value = high > low ? (temperature - low) / (high - low) : 0f;
                data[y * WIDTH + x] = (char) Math.round(255 * Math.max(0f, Math.min(1f, value)));
            }
        }
        return info;
    }

    /**
     * A black body at the given temperature as the gain reads it (corrected by its calibration
     * values outside calibration mode), then as an object of the set emissivity in front of the
     * set background.
     */
    private static float read(float kelvin, int gain) {
        float measured = kelvin * ERROR_SLOPE[gain] + ERROR_OFFSET[gain];
        if (mode != FlirNative.ModeRef.CALIBRATION.getValue()) {
            measured = measured * caliValues[gain][FlirNative.CaliValueRef.CALI_VALUE_R.getValue()] / R_SCALE
                    + (float) caliValues[gain][FlirNative.CaliValueRef.CALI_VALUE_O.getValue()] / O_SCALE;
        }
        float emissivity = settings[FlirNative.SettingsRef.SCENE_EMISSIVITY.getValue()];
        double reflected = Math.pow(settings[FlirNative.SettingsRef.SCENE_BACKGROUND_TEMP.getValue()], 4) * (1 - emissivity);
        return (float) Math.pow(Math.max(0, (Math.pow(measured, 4) - reflected) / emissivity), 0.25);
    }
}
