/*
 * Callbacks for calibration progress: an acquisition starting and finishing for a gain and step, a
 * gain finishing calibration, and an abort.
 */
package com.dalvavia.flircamera;

import com.dalvavia.flircamera.manager.CalibrationManager;

public interface CalibrationEventListener {

    void onAcquiring(final FlirNative.GainRef gainRef,
                     final CalibrationManager.CalibrationSteps step);

    void onAborted();

    void onCalibrated(final FlirNative.GainRef gainRef);

    void onAcquired(final FlirNative.GainRef gainRef,
                    final CalibrationManager.CalibrationSteps step);
}
