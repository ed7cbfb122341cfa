/*
 * Keeps, for each of the two gains, an in-progress OnGoingCalibration that collects temperatures
 * and a committed Calibration. Callers record temperatures with setTemp, check canCalibrate, then
 * commit with calibrate; resetCalibrationState clears only the in-progress data. In-progress
 * objects are created lazily by getOngoingCalibration, which every other method goes through.
 */
package com.dalvavia.flircamera.model;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.manager.CalibrationManager;

import java.util.Date;

public class CalibrationState {
    public boolean isInCalibrationMode;
    public OnGoingCalibration LowGainOnGoing;
    public OnGoingCalibration HighGainOnGoing;
    private Calibration LowGain;
    private Calibration HighGain;

    /**
     * Any new reading clears isCalibrated, so a finished calibration counts as stale once inputs
     * change; steps not listed here change no value.
     */
    public void setTemp(FlirNative.GainRef gain, CalibrationManager.CalibrationSteps step, float temperature) {
        OnGoingCalibration onGoing = getOngoingCalibration(gain);

        if(onGoing.isCalibrated)
            onGoing.isCalibrated = false;

        switch (step) {
            case SET_LOW_TEMP:
                onGoing.LowTemp = temperature;
                CameraApplication.debug("Set Low Temp: " + temperature);
                return;
            case SET_HIGH_TEMP:
                onGoing.HighTemp = temperature;
                CameraApplication.debug("Set High Temp: " + temperature);
                return;
            case READ_LOW_TEMP:
                onGoing.ReadLow = temperature;
                CameraApplication.debug("Read Low Temp: " + temperature);
                return;
            case READ_HIGH_TEMP:
                onGoing.ReadHigh = temperature;
                CameraApplication.debug("Read High Temp: " + temperature);
                return;
        }
    }

    /**
     * Requires only LowTemp and HighTemp to differ from the not-set marker; ReadLow and ReadHigh
     * are not checked.
     */
    public OnGoingCalibration canCalibrate(FlirNative.GainRef gain) {
        OnGoingCalibration onGoing = getOngoingCalibration(gain);

        if(onGoing == null || onGoing.LowTemp == Float.MIN_VALUE || onGoing.HighTemp == Float.MIN_VALUE) {
            CameraApplication.error("Could not calibrate!");
            return null;
        }

        return onGoing;
    }

    /**
     * The new Calibration gets the current time as date, so isValid is true, but only O and R are
     * set; its temperatures stay at the marker.
     */
    public void calibrate(FlirNative.GainRef gain, int offset, int range) {
        getOngoingCalibration(gain).isCalibrated = true;

        if(gain == FlirNative.GainRef.HIGH_GAIN) {
            HighGain = new Calibration();
            HighGain.date = new Date().getTime();
            HighGain.O = offset;
            HighGain.R = range;
        } else if(gain == FlirNative.GainRef.LOW_GAIN) {
            LowGain = new Calibration();
            LowGain.date = new Date().getTime();
            LowGain.O = offset;
            LowGain.R = range;
        }
    }

    public void setPerformedFFC(FlirNative.GainRef gain, boolean performedFFC) {
        getOngoingCalibration(gain).hasPerformedFFC = performedFFC;
    }

    /**
     * Returns null, without creating anything, for any gain other than HIGH_GAIN or LOW_GAIN,
     * including null.
     */
    public OnGoingCalibration getOngoingCalibration(FlirNative.GainRef gain) {
        if(gain == FlirNative.GainRef.HIGH_GAIN) {
            if (HighGainOnGoing == null)
                HighGainOnGoing = new OnGoingCalibration();
            return HighGainOnGoing;
        } else if(gain == FlirNative.GainRef.LOW_GAIN) {
            if (LowGainOnGoing == null)
                LowGainOnGoing = new OnGoingCalibration();
            return LowGainOnGoing;
        }

        return null;
    }

    public void setLowGain(Calibration lowGain) {
        LowGain = lowGain;
    }

    public void setHighGain(Calibration highGain) {
        HighGain = highGain;
    }

    public Calibration getCalibration(FlirNative.GainRef gain) {
        if(gain == FlirNative.GainRef.LOW_GAIN)
            return LowGain;
        else if(gain == FlirNative.GainRef.HIGH_GAIN)
            return HighGain;
        else
            return null;
    }

    /**
     * The committed Calibration for this gain is left untouched.
     */
    public void resetCalibrationState(FlirNative.GainRef gain) {
        OnGoingCalibration onGoing = getOngoingCalibration(gain);

        if(onGoing != null) {
            onGoing.LowTemp = Float.MIN_VALUE;
            onGoing.HighTemp = Float.MIN_VALUE;
            onGoing.ReadLow = Float.MIN_VALUE;
            onGoing.ReadHigh = Float.MIN_VALUE;

            onGoing.isCalibrated = false;
            onGoing.hasPerformedFFC = false;
        }
    }
}
