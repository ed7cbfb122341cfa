/*
 * Calibration in progress, adding flags for completion and for a performed FFC.
 */
package com.dalvavia.flircamera.model;

public class OnGoingCalibration extends Calibration {
    public boolean isCalibrated;
    public boolean hasPerformedFFC;
}
