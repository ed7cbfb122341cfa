/*
 * Holds the user's saved settings and corrects one conflicting combination.
 */
package com.dalvavia.flircamera.model;

import com.dalvavia.flircamera.CameraApplication;

public class Configuration {
    public PaletteType selectedPalette;
    public TemperatureUnit.Units selectedUnit;
    public CameraApplication.ApplicationState applicationState;
    public float manualScalingMinTemperature;
    public float manualScalingMaxTemperature;
    public boolean crossHairEnabled;
    public boolean metadataEnabled;
    public boolean flashEnabled;
    public boolean irModuleInstalled;

    /**
     * When the IR module is absent but the saved state is Flir, the state falls back to Camera and
     * false is returned, so the caller knows the value changed.
     */
    public boolean validate() {
        if(!irModuleInstalled && applicationState == CameraApplication.ApplicationState.Flir) {
            CameraApplication.error("Could not start IR view, setting will be changed.");
            applicationState = CameraApplication.ApplicationState.Camera;
            return false;
        }

        return true;
    }
}
