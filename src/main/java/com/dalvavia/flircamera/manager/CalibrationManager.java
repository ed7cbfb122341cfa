/*
 * Drives a two-point calibration of the camera through FlirNative, separately for low and high
 * gain. Public step methods go through handleCalibrationStep, which first aborts any armed
 * acquisition and then either arms an acquire step, computes calibration values, or runs a
 * flat-field correction. A later capture() reads the spot temperature for the armed step and
 * stores it in the shared calibrationState under the current gain mode. setGainMode must come
 * before the steps, because acquiring and calibrating use gainMode. Listeners, split into
 * calibration and verification groups, are told about each step. Successful calibrations are
 * written to a private key:value file that loadCalibrationData reads back. setActive and
 * setInactive bracket a session: they save and restore scene emissivity and put the gain back to
 * automatic.
 */
package com.dalvavia.flircamera.manager;

import android.content.Context;

import com.dalvavia.flircamera.CalibrationEventListener;
import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.FlirNative.GainRef;
import com.dalvavia.flircamera.FlirNative.SettingsRef;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.Util;
import com.dalvavia.flircamera.model.Calibration;
import com.dalvavia.flircamera.model.CalibrationState;
import com.dalvavia.flircamera.model.FlirInfo;
import com.dalvavia.flircamera.model.OnGoingCalibration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import static com.dalvavia.flircamera.manager.CalibrationManager.CalibrationSteps.*;

public class CalibrationManager {

    /**
     * Session flag set by setActive and cleared by setInactive; separate from the calibration-mode
     * flag kept in calibrationState.
     */
    private boolean isActive;
    /**
     * Armed acquire step. It is null before any step and IDLE after a capture or abort; capture()
     * only acts on the four temperature steps.
     */
    private CalibrationSteps activeStep;

    private final String CALIBRATION_FILE_NAME = "calibration_data";
    /**
     * Reused frame buffer passed to FlirNative.getImage on every capture; only the returned spot
     * temperature is used here.
     */
    private final char[] imageData = new char[FlirNative.MAX_PIXELS_HORIZONTAL * FlirNative.MAX_PIXELS_VERTICAL];

    private HashMap<ListenerType, ArrayList<CalibrationEventListener>> listeners = new HashMap<ListenerType, ArrayList<CalibrationEventListener>>();

    private CalibrationState calibrationState;
    private GainRef gainMode;
    private final Context context;
    /**
     * Emissivity saved by setActive and restored by setInactive; it stays 1 if setInactive runs
     * without a prior setActive.
     */
    private float emissivityBefore = 1f;

    public enum CalibrationSteps {
        PERFORM_FFC, CALIBRATE, SET_LOW_TEMP, SET_HIGH_TEMP, READ_LOW_TEMP, READ_HIGH_TEMP, IDLE
    }

    public enum ListenerType {
        Calibration, Verification
    }

    public CalibrationManager(Context context) {
        this.context = context;

        calibrationState = new CalibrationState();
        listeners.put(ListenerType.Calibration, new ArrayList<CalibrationEventListener>());
        listeners.put(ListenerType.Verification, new ArrayList<CalibrationEventListener>());
    }

    public void addListener(ListenerType type, CalibrationEventListener listener) {
        if(!listeners.containsKey(type)) {
            listeners.put(type, new ArrayList<CalibrationEventListener>());
        }
        listeners.get(type).add(listener);
    }

    public void enableCalibrationMode() {
        calibrationState.isInCalibrationMode = true;
        FlirNative.setMode(FlirNative.ModeRef.CALIBRATION.getValue());
    }

    /**
     * The guard sends NORMAL mode to the camera only after enableCalibrationMode, so repeated
     * calls cost no native call.
     */
    public void disableCalibrationMode() {
        if(!calibrationState.isInCalibrationMode) {
            return;
        }
        calibrationState.isInCalibrationMode = false;
        FlirNative.setMode(FlirNative.ModeRef.NORMAL.getValue());
    }

    //has been put into calibration mode (not necessarily active)
    public boolean isInCalibrationMode() {
        return calibrationState.isInCalibrationMode;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * Consumes the armed step exactly once. It stores the spot temperature under the current gain
     * and step, notifies listeners, and then goes back to IDLE, so a second call returns false
     * until a step is armed again.
     */
    public boolean capture() {
        if (activeStep == SET_HIGH_TEMP || activeStep == SET_LOW_TEMP || activeStep == READ_HIGH_TEMP || activeStep == READ_LOW_TEMP) {
            FlirInfo info = FlirNative.getImage(imageData);
            calibrationState.setTemp(gainMode, activeStep, info.mSpotTemp);
            acquired(gainMode, activeStep);
            activeStep = CalibrationSteps.IDLE;

            return true;
        } else {
            return false;
        }
    }

    public void setLowTemp() {
        handleCalibrationStep(SET_LOW_TEMP);
    }

    public void setHighTemp() {
        handleCalibrationStep(SET_HIGH_TEMP);
    }

    public void calibrate() {
        handleCalibrationStep(CALIBRATE);
    }

    public void readLowTemp() {
        handleCalibrationStep(READ_LOW_TEMP);
    }

    public void readHighTemp() {
        handleCalibrationStep(READ_HIGH_TEMP);
    }

    /**
     * A pending acquisition is aborted because capture files its reading under gainMode; switching
     * mid-step would attribute the reading to the new gain.
     */
    public void setGainMode(GainRef gainMode) {
        if (isAcquiring()) {
            activeStep = IDLE;
            abort();
        }

        this.gainMode = gainMode;
        FlirNative.setSetting(SettingsRef.GAIN.getValue(), gainMode.getValue());
    }

    public void performFFC() {
        handleCalibrationStep(PERFORM_FFC);
    }

    /**
     * Aborting first keeps at most one acquisition armed at a time; listeners see onAborted before
     * the new step begins.
     */
    private void handleCalibrationStep(CalibrationSteps step) {
        if (isAcquiring()) {
            activeStep = IDLE;
            abort();
        }

        switch (step) {
            case SET_LOW_TEMP:
            case SET_HIGH_TEMP:
            case READ_LOW_TEMP:
            case READ_HIGH_TEMP:
                handleAcquire(step);
                break;
            case CALIBRATE:
                handleCalibrate();
                break;
            case PERFORM_FFC:
                handleFFC();
                break;
        }
    }

    /**
     * Creates the per-gain ongoing record on first use. For any gain other than LOW_GAIN or
     * HIGH_GAIN, such as AUTO_GAIN or null, nothing is armed and no listener is notified.
     */
    private void handleAcquire(CalibrationSteps step) {
        if (gainMode == GainRef.LOW_GAIN) {
            if (calibrationState.LowGainOnGoing == null) {
                calibrationState.LowGainOnGoing = new OnGoingCalibration();
            }

            activeStep = step;
            acquiring(gainMode, step);
        } else if (gainMode == GainRef.HIGH_GAIN) {
            if (calibrationState.HighGainOnGoing == null) {
                calibrationState.HighGainOnGoing = new OnGoingCalibration();
            }

            activeStep = step;
            acquiring(gainMode, step);
        }
    }

    /**
     * canCalibrate returns null until the gain's record allows calibration. R and O come from the
     * same high and low readings and the fixed reference values 343.15 and 273.15. State,
     * listeners and the file are updated only if the camera accepts the values; note that O comes
     * before R in setCaliValues.
     */
    private void handleCalibrate() {
        OnGoingCalibration ongoing = calibrationState.canCalibrate(gainMode);
        if (ongoing != null) {
            int R = FlirNative.calcCaliValue(gainMode.getValue(), FlirNative.CaliValueRef.CALI_VALUE_R.getValue(), Calibration.HIGH_REF, Calibration.LOW_REF, ongoing.HighTemp, ongoing.LowTemp);
            int O = FlirNative.calcCaliValue(gainMode.getValue(), FlirNative.CaliValueRef.CALI_VALUE_O.getValue(), Calibration.HIGH_REF, Calibration.LOW_REF, ongoing.HighTemp, ongoing.LowTemp);

            if (FlirNative.setCaliValues(gainMode.getValue(), O, R)) {
                calibrationState.calibrate(gainMode, O, R);
                onCalibrated(gainMode);
            }
        }
    }

    /**
     * Runs immediately, without a capture. It marks FFC as done for the current gain and reports
     * it to calibration listeners as acquired.
     */
    private void handleFFC() {
        FlirNative.performFFC();
        calibrationState.setPerformedFFC(gainMode, true);
        acquired(gainMode, CalibrationSteps.PERFORM_FFC);
    }

    /**
     * Both listener groups are notified, since an aborted step may be either a calibration or a
     * verification acquisition.
     */
    private void abort() {
        //abort it all!!!
        for (CalibrationEventListener listener : listeners.get(ListenerType.Calibration)) {
            listener.onAborted();
        }

        for (CalibrationEventListener listener : listeners.get(ListenerType.Verification)) {
            listener.onAborted();
        }
    }

    public void acquiring(GainRef gainMode, CalibrationSteps step) {
        for (CalibrationEventListener listener : listeners.get(ListenerType.Calibration)) {
            listener.onAcquiring(gainMode, step);
        }
    }

    /**
     * READ steps are verification readings and go only to verification listeners; SET steps and
     * FFC go to calibration listeners.
     */
    private void acquired(GainRef gainMode, CalibrationSteps step) {
        if (step == READ_LOW_TEMP || step == READ_HIGH_TEMP) {
            for (CalibrationEventListener listener : listeners.get(ListenerType.Verification)) {
                listener.onAcquired(gainMode, step);
            }
        } else {
            for (CalibrationEventListener listener : listeners.get(ListenerType.Calibration)) {
                listener.onAcquired(gainMode, step);
            }
        }
    }

    /**
     * Listeners are notified before the file write, so a failed save does not stop the
     * notification.
     */
    private void onCalibrated(GainRef gainMode) {
        for (CalibrationEventListener listener : listeners.get(ListenerType.Calibration)) {
            listener.onCalibrated(gainMode);
        }

        storeCalibrationData();
    }

    /**
     * Overwrites the whole file in the app's private files directory each time; errors are only
     * logged, leaving the in-memory state as it is.
     */
    private void storeCalibrationData() {
        File file = new File(context.getFilesDir(), CALIBRATION_FILE_NAME);

        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            String fileContents = createCalibrationFileContents();
            CameraApplication.debug("File contents: ", fileContents);
            fw.write(fileContents);
        } catch (Exception e) {
            CameraApplication.error("Could not save calibration data. ", e.getMessage());
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * A missing or unreadable file leaves the state untouched. Only date, R, O and the read values
     * are loaded; the reference and raw values that are written are not read back. Values go to
     * the camera only when valid, but both records are put into the state either way.
     */
    public void loadCalibrationData() {
        HashMap<String, String> calibrationData = Util.readKeyValuesFromFile(new File(context.getFilesDir(), CALIBRATION_FILE_NAME));
        if (calibrationData == null) {
            return;
        }

        Calibration low = Calibration.fromStrings(
                calibrationData.get("t1_calibration_date"),
                calibrationData.get("r_low"),
                calibrationData.get("o_low"),
                calibrationData.get("t1_read_low"),
                calibrationData.get("t1_read_high")
        );
        Calibration high = Calibration.fromStrings(
                calibrationData.get("t2_calibration_date"),
                calibrationData.get("r_high"),
                calibrationData.get("o_high"),
                calibrationData.get("t2_read_low"),
                calibrationData.get("t2_read_high")
        );

        if (low.isValid()) {
            FlirNative.setCaliValues(GainRef.LOW_GAIN.getValue(), low.O, low.R);
        }
        if (high.isValid()) {
            FlirNative.setCaliValues(GainRef.HIGH_GAIN.getValue(), high.O, high.R);
        }

        calibrationState.setLowGain(low);
        calibrationState.setHighGain(high);
    }

    /**
     * Writes one key:value line per entry so readKeyValuesFromFile can parse it. t1 keys hold
     * low-gain values and t2 keys high-gain values, and a missing calibration writes an empty
     * value, for example "o_low:".
     */
    private String createCalibrationFileContents() {
        Calibration low = calibrationState.getCalibration(GainRef.LOW_GAIN);
        Calibration high = calibrationState.getCalibration(GainRef.HIGH_GAIN);
        String fileContents = "";
        fileContents += "t1_ref:" + Calibration.LOW_REF + "\n";
        fileContents += "t2_ref:" + Calibration.HIGH_REF + "\n";
        fileContents += "o_low:" + (low != null ? low.O + "\n" : "\n");
        fileContents += "r_low:" + (low != null ? low.R + "\n" : "\n");
        fileContents += "o_high:" + (high != null ? high.O + "\n" : "\n");
        fileContents += "r_high:" + (high != null ? high.R + "\n" : "\n");
        fileContents += "t1_raw_low:" + (low != null ? low.LowTemp + "\n" : "\n");
        fileContents += "t2_raw_low:" + (high != null ? high.LowTemp + "\n" : "\n");
        fileContents += "t1_raw_high:" + (low != null ? low.HighTemp + "\n" : "\n");
        fileContents += "t2_raw_high:" + (high != null ? high.HighTemp + "\n" : "\n");
        fileContents += "t1_read_low:" + (low != null ? low.ReadLow + "\n" : "\n");
        fileContents += "t2_read_low:" + (high != null ? high.ReadLow + "\n" : "\n");
        fileContents += "t1_read_high:" + (low != null ? low.ReadHigh + "\n" : "\n");
        fileContents += "t2_read_high:" + (high != null ? high.ReadHigh + "\n" : "\n");
        fileContents += "t1_calibration_date:" + (low != null ? low.date + "\n" : "\n");
        fileContents += "t2_calibration_date:" + (high != null ? high.date + "\n" : "\n");

        return fileContents;
    }

    public boolean isAcquiring() {
        return activeStep != null && activeStep != CalibrationSteps.IDLE;
    }

    /**
     * Integer.MIN_VALUE signals that no calibration exists for that gain; getO uses the same
     * sentinel.
     */
    public int getR(GainRef gainRef) {
        Calibration calibration = calibrationState.getCalibration(gainRef);
        return calibration != null ? calibration.R : Integer.MIN_VALUE;
    }

    public int getO(GainRef gainRef) {
        Calibration calibration = calibrationState.getCalibration(gainRef);
        return calibration != null ? calibration.O : Integer.MIN_VALUE;
    }

    public boolean getHasPerformedFFC(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).hasPerformedFFC;
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, so a zero or negative stored value counts as
     * not set; the other has/read checks below follow the same rule.
     */
    public boolean hasSetLowTemp(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).LowTemp > Float.MIN_VALUE;
    }

    public boolean hasSetHighTemp(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).HighTemp > Float.MIN_VALUE;
    }

    public boolean isCalibrated(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).isCalibrated;
    }

    public boolean hasReadLowTemp(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).ReadLow > Float.MIN_VALUE;
    }

    public boolean hasReadHighTemp(GainRef gainRef) {
        return calibrationState.getOngoingCalibration(gainRef).ReadHigh > Float.MIN_VALUE;
    }

    /**
     * Uses the current gainMode rather than a parameter, so the result depends on the last
     * setGainMode call.
     */
    public float getReadLow() {
        return calibrationState.getOngoingCalibration(gainMode).ReadLow;
    }

    public float getReadHigh() {
        return calibrationState.getOngoingCalibration(gainMode).ReadHigh;
    }

    /**
     * The reading passes if it is within 1 of 273.15. For example, 273.9 is 0.75 away and passes,
     * while 274.5 is 1.35 away and fails. isReadHighTempOk does the same against 343.15.
     */
    public boolean isReadLowTempOk(GainRef gainRef) {
        if (hasReadLowTemp(gainRef)) {
            return Math.abs(calibrationState.getOngoingCalibration(gainRef).ReadLow - Calibration.LOW_REF) <= Platform.VERIFICATION_TOLERANCE;
        }
        return false;
    }

    public boolean isReadHighTempOk(GainRef gainRef) {
        if (hasReadHighTemp(gainRef)) {
            return Math.abs(calibrationState.getOngoingCalibration(gainRef).ReadHigh - Calibration.HIGH_REF) <= Platform.VERIFICATION_TOLERANCE;
        }
        return false;
    }

    /**
     * Undoes setActive only when a session is active. It restores automatic gain and the saved
     * emissivity, clears FFC for both gains so the next session must repeat it, and leaves
     * calibration mode. isActive is cleared in every case.
     */
    public void setInactive() {
        if (isActive) {
            //after calibration has run, switch back to automatic gain mode
            if (gainMode != GainRef.AUTO_GAIN) {
                FlirNative.setSetting(SettingsRef.GAIN.getValue(), GainRef.AUTO_GAIN.getValue());
                gainMode = GainRef.AUTO_GAIN;
            }

            //reset ffc
            calibrationState.setPerformedFFC(GainRef.LOW_GAIN, false);
            calibrationState.setPerformedFFC(GainRef.HIGH_GAIN, false);

            FlirNative.setSetting(SettingsRef.SCENE_EMISSIVITY.getValue(), emissivityBefore);

            disableCalibrationMode();
        }

        isActive = false;
    }

    /**
     * Forces emissivity to 1 for the session after saving the previous value. Each call should be
     * paired with setInactive, because a second call before that would save the forced 1 as the
     * value to restore.
     */
    public void setActive() {
        isActive = true;

        emissivityBefore = FlirNative.getSetting(SettingsRef.SCENE_EMISSIVITY.getValue());
        FlirNative.setSetting(SettingsRef.SCENE_EMISSIVITY.getValue(), 1f);
    }

    public GainRef getGainMode() {
        return gainMode;
    }

    public void restartCalibration(GainRef gainMode) {
        calibrationState.resetCalibrationState(gainMode);
    }
}
