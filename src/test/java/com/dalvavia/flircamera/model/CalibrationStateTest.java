/*
 * Unit-tests the per-gain calibration bookkeeping. Samples are recorded with setTemp under a gain
 * and a step, and canCalibrate reports whether that gain has both set points. calibrate then
 * commits a Calibration, which getCalibration returns. The tests also check that resetting drops
 * the samples and the FFC flag but keeps the committed calibration, and that
 * Calibration.fromStrings parses stored text or stays invalid.
 */
package com.dalvavia.flircamera.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalvavia.flircamera.FlirNative.GainRef;
import com.dalvavia.flircamera.manager.CalibrationManager.CalibrationSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalibrationStateTest {

    @Test
    public void calibratesOnlyWithBothSamplesAndNewSamplesMakeItStale() {
        CalibrationState state = new CalibrationState();
        state.setTemp(GainRef.LOW_GAIN, CalibrationSteps.SET_LOW_TEMP, 274f);
        // With only the low set point recorded, canCalibrate still returns null, because both
        // SET_LOW_TEMP and SET_HIGH_TEMP are needed.
        assertNull(state.canCalibrate(GainRef.LOW_GAIN));
        state.setTemp(GainRef.LOW_GAIN, CalibrationSteps.SET_HIGH_TEMP, 345f);
        assertNull("samples are per gain", state.canCalibrate(GainRef.HIGH_GAIN));
        assertNotNull(state.canCalibrate(GainRef.LOW_GAIN));

        // The third argument is what later shows up as the committed R, 9900 here.
        state.calibrate(GainRef.LOW_GAIN, 120, 9900);
        assertTrue(state.getOngoingCalibration(GainRef.LOW_GAIN).isCalibrated);
        assertTrue(state.getCalibration(GainRef.LOW_GAIN).isValid());
        assertEquals(9900, state.getCalibration(GainRef.LOW_GAIN).R);
        // A verification read after committing clears isCalibrated on the ongoing state, so any
        // new sample marks the ongoing calibration stale.
        state.setTemp(GainRef.LOW_GAIN, CalibrationSteps.READ_LOW_TEMP, 273.5f);
        assertFalse(state.getOngoingCalibration(GainRef.LOW_GAIN).isCalibrated);
    }

    @Test
    public void restartClearsTheSamplesButKeepsTheCalibration() {
        CalibrationState state = new CalibrationState();
        state.setTemp(GainRef.HIGH_GAIN, CalibrationSteps.SET_LOW_TEMP, 274f);
        state.setTemp(GainRef.HIGH_GAIN, CalibrationSteps.SET_HIGH_TEMP, 345f);
        state.setPerformedFFC(GainRef.HIGH_GAIN, true);
        state.calibrate(GainRef.HIGH_GAIN, 120, 9900);
        Calibration committed = state.getCalibration(GainRef.HIGH_GAIN);

        state.resetCalibrationState(GainRef.HIGH_GAIN);

        assertNull(state.canCalibrate(GainRef.HIGH_GAIN));
        assertFalse(state.getOngoingCalibration(GainRef.HIGH_GAIN).hasPerformedFFC);
        // assertSame makes sure the reset did not replace the committed object.
        assertSame(committed, state.getCalibration(GainRef.HIGH_GAIN));
        // AUTO_GAIN never received a sample, so it has no ongoing state at all.
        assertNull(state.getOngoingCalibration(GainRef.AUTO_GAIN));
    }

    @Test
    public void storedValuesParseAndBadOnesLeaveItInvalid() {
        Calibration stored = Calibration.fromStrings("1700000000000", "9950", "-125", "273.2", "343.0");
        assertTrue(stored.isValid());
        assertEquals(9950, stored.R);
        assertEquals(-125, stored.O);
        assertEquals(273.2f, stored.ReadLow, 0f);
        assertEquals(343.0f, stored.ReadHigh, 0f);

        // Empty strings cannot be parsed. They leave the calibration invalid, with ReadLow at
        // Float.MIN_VALUE, the smallest positive float, not zero.
        Calibration empty = Calibration.fromStrings("", "", "", "", "");
        assertFalse(empty.isValid());
        assertEquals(Float.MIN_VALUE, empty.ReadLow, 0f);
    }
}
