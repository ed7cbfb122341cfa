/*
 * Tests CalibrationManager against ShadowFlirNative, which reports whatever scene temperature the
 * test sets. Each test resets the shadow first, so module values written by an earlier test do not
 * carry over. The first test calibrates the high gain at two references and then checks the
 * verification readings against them. The second walks the steps with no listener registered.
 */
package com.dalvavia.flircamera.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavia.flircamera.CalibrationEventListener;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.FlirNative.GainRef;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalibrationManagerTest {

    /**
     * Registers one listener that ignores every event, under both the calibration and the
     * verification type, so each step has a listener to report to.
     */
    private static CalibrationManager manager() {
        CalibrationManager manager = new CalibrationManager(RuntimeEnvironment.getApplication());
        CalibrationEventListener ignored = new CalibrationEventListener() {
            public void onAcquiring(GainRef gainRef, CalibrationManager.CalibrationSteps step) { }
            public void onAborted() { }
            public void onCalibrated(GainRef gainRef) { }
            public void onAcquired(GainRef gainRef, CalibrationManager.CalibrationSteps step) { }
        };
        manager.addListener(CalibrationManager.ListenerType.Calibration, ignored);
        manager.addListener(CalibrationManager.ListenerType.Verification, ignored);
        return manager;
    }

    /**
     * Sets the spot and background to the same temperature, starts the low or high verification
     * step, then captures the reading.
     */
    private static void read(CalibrationManager manager, float scene, boolean low) {
        ShadowFlirNative.setScene(scene, scene);
        if (low) {
            manager.readLowTemp();
        } else {
            manager.readHighTemp();
        }
        manager.capture();
    }

    @Test
    public void verificationPassesWithinOneDegreeOfEachReference() {
        ShadowFlirNative.reset();
        CalibrationManager manager = manager();
        manager.setGainMode(GainRef.HIGH_GAIN);
        manager.enableCalibrationMode();
        // The references are 273.15 K (0 °C) for low and 343.15 K (70 °C) for high; calibrate runs
        // only after both captures.
        ShadowFlirNative.setScene(273.15f, 273.15f);
        manager.setLowTemp();
        manager.capture();
        ShadowFlirNative.setScene(343.15f, 343.15f);
        manager.setHighTemp();
        manager.capture();
        manager.calibrate();
        manager.disableCalibrationMode();

        // The low reading is 0.9 above its reference and passes, while the high reading is 1.1
        // below and fails, so the tolerance lies between those offsets.
        read(manager, 273.15f + 0.9f, true);
        read(manager, 343.15f - 1.1f, false);
        assertTrue(manager.isReadLowTempOk(GainRef.HIGH_GAIN));
        assertFalse(manager.isReadHighTempOk(GainRef.HIGH_GAIN));

        // The offsets swap, and so do the results, which shows that a new reading replaces the
        // earlier one.
        read(manager, 273.15f - 1.1f, true);
        read(manager, 343.15f + 0.9f, false);
        assertFalse(manager.isReadLowTempOk(GainRef.HIGH_GAIN));
        assertTrue(manager.isReadHighTempOk(GainRef.HIGH_GAIN));
        // Results are kept per gain: the low gain has no reading, so it does not pass.
        assertFalse("no reading yet", manager.isReadLowTempOk(GainRef.LOW_GAIN));
        // Calibration must have changed calibration value 1 of the high gain away from 10000.
        assertTrue(FlirNative.getCaliValue(GainRef.HIGH_GAIN.getValue(), 1) != 10000);
    }

    @Test
    public void stepsRunWithoutListeners() {
        ShadowFlirNative.reset();
        CalibrationManager manager = new CalibrationManager(RuntimeEnvironment.getApplication());
        manager.setGainMode(GainRef.HIGH_GAIN);
        manager.setLowTemp();
        manager.setHighTemp();
        // Each capture returns true only when a step is waiting; with no listeners the steps still
        // run.
        assertTrue(manager.capture());
        manager.readLowTemp();
        assertTrue(manager.capture());
        // After readLowTemp's reading is captured, nothing is left to capture, so a second capture
        // returns false.
        assertFalse("the step is used up", manager.capture());
    }
}
