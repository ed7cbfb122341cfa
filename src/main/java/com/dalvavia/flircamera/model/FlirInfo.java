/*
 * Snapshot of thermal readings and display settings that can be copied by clone.
 */
package com.dalvavia.flircamera.model;

import com.dalvavia.flircamera.CameraApplication;

public class FlirInfo implements Cloneable {
    public float mMinTemp;
    public float mMaxTemp;
    public float mRangeMinTemp;
    public float mRangeMaxTemp;
    public float mAtmTemp;
    public float mAtmTransm;
    public float mBackgroundTemp;
    public float mSpotTemp;
    public float mEmissivity;
    public float mStability;
    public boolean mManualScaling;
    public boolean mCalibrationMode;
    public int mPixelsX;
    public int mPixelsY;

    /**
     * All fields are primitives, so the shallow copy from super.clone shares nothing with the
     * original; the catch is not reached because the class implements Cloneable.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            CameraApplication.error("Could not copy information.");
            return null;
        }
    }
}
