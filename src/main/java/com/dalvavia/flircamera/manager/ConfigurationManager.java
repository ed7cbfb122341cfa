/*
 * Loads the app's settings from SharedPreferences into one Configuration object at construction,
 * then keeps that object, the preferences and the listener in step. Each public set method stages
 * the value through a shared editor, commits it, updates the in-memory Configuration and then
 * notifies the ConfigurationChangedListener with that same object. Emissivity, background
 * temperature and the scaling switch are written only to FlirNative instead. Their getters read
 * them back from there with rounding, converting temperatures from Kelvin to the requested unit.
 * The IR-module flag comes from Platform on every load rather than from the preferences.
 */
package com.dalvavia.flircamera.manager;

import android.content.SharedPreferences;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.ConfigurationChangedListener;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.Util;
import com.dalvavia.flircamera.model.Configuration;
import com.dalvavia.flircamera.model.PaletteType;
import com.dalvavia.flircamera.model.TemperatureUnit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Recovers and stores settings under the {@link ConfigurationKeys}.
 */
public class ConfigurationManager {
	/**
	 * toString() gives the preference key, so stored data depends on these strings and not on the
	 * constant names. Changing a string leaves previously saved values under the old key, where
	 * they are no longer read.
	 */
	public enum ConfigurationKeys {
		APP_STATE("applicationState"),
		FLASH_ENABLED("flashEnabled"),
		SELECTED_PALETTE("selectedPalette"),
		SELECTED_UNIT("selectedUnit"),
		CROSSHAIR_ENABLED("crossHairEnabled"),
		METADATA_ENABLED("metadataEnabled"),
		EMISSIVITY("emissivity"),
		BACKGROUND_TEMP("backgroundTemperature"),
		MANUAL_SCALING_ENABLED("manualScalingEnabled"),
		MANUAL_SCALING_MIN_TEMP("manualScalingMinTemp"),
		MANUAL_SCALING_MAX_TEMP("manualScalingMaxTemp");
		
		
		private final String key;
		
		ConfigurationKeys(String key) {
			this.key = key;
		}
		
		@Override
		public String toString() {
			return key;
		}
	}
	
	private final SharedPreferences             settings;
	/**
	 * One editor, created once, is shared by every put method. Staged values reach storage only
	 * when a set method or loadConfiguration() calls commit().
	 */
	private final SharedPreferences.Editor      settingsEditor;
	private final ConfigurationChangedListener  listener;
	private       Configuration                 configuration;
	
	public ConfigurationManager(SharedPreferences settings, ConfigurationChangedListener listener) {
		this.settings       = settings;
		this.listener       = listener;
		this.settingsEditor = this.settings.edit();
		this.configuration  = loadConfiguration();
		
		// The listener is notified once with the loaded configuration before any setter runs, so
		// it must be non-null and ready at construction.
		this.listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Loads the configuration from shared preferences by the given {@link ConfigurationKeys}.
	 * If {@link Configuration#validate()} fails, the loaded values are written back
	 * to the shared preferences.
	 * <p>
	 * The method will recover gracefully by resetting the settings to defaults
	 * and will log a {@link CameraApplication#error(String)} message
	 * in case of an Error during the recovering.
	 *
	 * @return previous or default configuration
	 */
	private Configuration loadConfiguration() {
		try {
			Configuration configuration = new Configuration();
			
			// Enums are stored by ordinal, so a saved 0 maps to values()[0]. A number outside the
			// range throws ArrayIndexOutOfBoundsException, which the catch below turns into a full
			// reset. Reordering these enums changes what saved numbers mean.
			configuration.applicationState     = CameraApplication.ApplicationState.values()[settings.getInt(ConfigurationKeys.APP_STATE.toString(), 0)];
			configuration.irModuleInstalled    = Platform.isIrCameraMounted();
			configuration.flashEnabled         = settings.getBoolean(ConfigurationKeys.FLASH_ENABLED.toString(), false);
			configuration.crossHairEnabled     = settings.getBoolean(ConfigurationKeys.CROSSHAIR_ENABLED.toString(), false);
			configuration.metadataEnabled      = settings.getBoolean(ConfigurationKeys.METADATA_ENABLED.toString(), false);
			configuration.selectedPalette      = PaletteType.values()[settings.getInt(ConfigurationKeys.SELECTED_PALETTE.toString(), 0)];
			// With no saved unit the default index is 1, which is the second declared Units
			// constant.
			configuration.selectedUnit         = TemperatureUnit.Units.values()[settings.getInt(ConfigurationKeys.SELECTED_UNIT.toString(), 1)];
			// The defaults are 273.15 K and 373.15 K, which are 0 °C and 100 °C.
			configuration.manualScalingMinTemperature = settings.getFloat(ConfigurationKeys.MANUAL_SCALING_MIN_TEMP.toString(), 273.15f); //Kelvin
			configuration.manualScalingMaxTemperature = settings.getFloat(ConfigurationKeys.MANUAL_SCALING_MAX_TEMP.toString(), 373.15f); //Kelvin
			
			// When validate() returns false, the values now held in configuration are written back
			// and committed, so the next load reads those same values.
			if (!configuration.validate()) {
				//Default setup
				putApplicationState(configuration.applicationState);
				putFlashEnabled(configuration.flashEnabled);
				putCrossHairEnabled(configuration.crossHairEnabled);
				putMetadataEnabled(configuration.metadataEnabled);
				putSelectedPalette(configuration.selectedPalette);
				putSelectedUnit(configuration.selectedUnit);
				putScalingMinTemperature(configuration.manualScalingMinTemperature);
				putScalingMaxTemperature(configuration.manualScalingMaxTemperature);
				settingsEditor.commit();
			}
			return configuration;
		} catch (Exception e) {
			//Just reset and use defaults
			CameraApplication.error("Error loading configuration, reset settings_headers!");
			settingsEditor.clear();
			settingsEditor.commit();
			return new Configuration();
		}
	}
	
	public boolean isIrModuleInstalled() {
		return configuration.irModuleInstalled;
	}
	
	/**
	 * Pushes the stored min and max limits to the native layer and writes 0 to the scaling
	 * setting, which getManualScalingEnabled() then reports as false. Emissivity is set to a fixed
	 * 0.95, whatever an earlier setEmissivity() call sent.
	 */
	public void configureIrModule() {
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING.getValue(), 0.0f);
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING_MIN_TEMP.getValue(), configuration.manualScalingMinTemperature);
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING_MAX_TEMP.getValue(), configuration.manualScalingMaxTemperature);
		FlirNative.setSetting(FlirNative.SettingsRef.SCENE_EMISSIVITY.getValue(), 0.95f);
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	/**
	 * put settings
	 */
	private void putApplicationState(CameraApplication.ApplicationState applicationState) {
		settingsEditor.putInt(ConfigurationKeys.APP_STATE.toString(), applicationState.ordinal());
	}
	
	private void putFlashEnabled(boolean flashEnabled) {
		settingsEditor.putBoolean(ConfigurationKeys.FLASH_ENABLED.toString(), flashEnabled);
	}
	
	private void putCrossHairEnabled(boolean crossHairEnabled) {
		settingsEditor.putBoolean(ConfigurationKeys.CROSSHAIR_ENABLED.toString(), crossHairEnabled);
	}
	
	private void putMetadataEnabled(boolean metadataEnabled) {
		settingsEditor.putBoolean(ConfigurationKeys.METADATA_ENABLED.toString(), metadataEnabled);
	}
	
	/**
	 * Public, but it only stages the value; it is persisted with the next commit() made by a set
	 * method.
	 */
	public void putSelectedPalette(PaletteType selectedPalette) {
		settingsEditor.putInt(ConfigurationKeys.SELECTED_PALETTE.toString(), selectedPalette.ordinal());
	}
	
	public void putSelectedUnit(TemperatureUnit.Units selectedUnit) {
		settingsEditor.putInt(ConfigurationKeys.SELECTED_UNIT.toString(), selectedUnit.ordinal());
	}
	
	public void putScalingMinTemperature(float kelvin) {
		settingsEditor.putFloat(ConfigurationKeys.MANUAL_SCALING_MIN_TEMP.toString(), kelvin);
	}
	
	public void putScalingMaxTemperature(float kelvin) {
		settingsEditor.putFloat(ConfigurationKeys.MANUAL_SCALING_MAX_TEMP.toString(), kelvin);
	}
	
	/**
	 * Use this method to set the current application state.
	 * Stores it on the {@link ConfigurationKeys}.
	 *
	 *
	 * @param applicationState  new application state, use CameraApplication.ApplicationState
	 *                          there are accepted values:
	 *                          {@link CameraApplication.ApplicationState#Camera},
	 *                          {@link CameraApplication.ApplicationState#Flir}
	 */
	public void setApplicationState(CameraApplication.ApplicationState applicationState) {
		// Persisting, then updating memory, then notifying means the listener receives the already
		// updated Configuration object.
		putApplicationState(applicationState);
		settingsEditor.commit();
		configuration.applicationState = applicationState;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Enable or disable the flash used while capturing.
	 *
	 * @param flashEnabled  true for enabling flashlight, false for disable
	 */
	public void setFlashEnabled(boolean flashEnabled) {
		putFlashEnabled(flashEnabled);
		settingsEditor.commit();
		configuration.flashEnabled = flashEnabled;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set emissivity of Flir Camera
	 *
	 * @param emissivity  new emissivity to set
	 */
	public void setEmissivity(float emissivity) {
		// Only the native setting changes. Neither the preferences nor configuration are touched,
		// so the listener receives an unchanged Configuration and the value can be read back only
		// through getEmissivity().
		FlirNative.setSetting(FlirNative.SettingsRef.SCENE_EMISSIVITY.getValue(), emissivity);
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set the temperature of the background
	 *
	 * @param backgroundTemperature  new background temperature
	 * @param units                  can be Kelvin, Celsius or Fahrenheit
	 */
	public void setBackgroundTemperature(float backgroundTemperature, TemperatureUnit.Units units) {
		// Converted to Kelvin, the unit getBackgroundTemperature() reads the native value in, so a
		// value set in one unit can be read back in another.
		backgroundTemperature = TemperatureUnit.toKelvin(backgroundTemperature, units);
		FlirNative.setSetting(FlirNative.SettingsRef.SCENE_BACKGROUND_TEMP.getValue(), backgroundTemperature);
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Show or hide cross hair
	 *
	 * @param crossHairEnabled  {@code true} show cross hair, {@code false} hide cross hair
	 */
	public void setCrossHairEnabled(boolean crossHairEnabled) {
		putCrossHairEnabled(crossHairEnabled);
		settingsEditor.commit();
		configuration.crossHairEnabled = crossHairEnabled;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Show or hide metadata overlay
	 *
	 * @param metadataEnabled  {@code true} show meta data overlay, {@code false} hide meta data overlay
	 */
	public void setMetadataEnabled(boolean metadataEnabled) {
		putMetadataEnabled(metadataEnabled);
		settingsEditor.commit();
		configuration.metadataEnabled = metadataEnabled;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set the palette type to store the current selected palette type
	 * into {@link ConfigurationKeys#SELECTED_PALETTE}.
	 *
	 * @param selectedPalette  the palette
	 */
	public void setSelectedPalette(PaletteType selectedPalette) {
		putSelectedPalette(selectedPalette);
		settingsEditor.commit();
		configuration.selectedPalette = selectedPalette;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set the unit type to store the current selected unit type
	 * into {@link ConfigurationKeys#SELECTED_UNIT}.
	 *
	 * @param selectedUnit  the unit
	 */
	public void setSelectedUnit(TemperatureUnit.Units selectedUnit) {
		putSelectedUnit(selectedUnit);
		settingsEditor.commit();
		configuration.selectedUnit = selectedUnit;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Enable or disable manual scaling.
	 *
	 * @param enabled {@code true} for manual scaling, {@code false} otherwise
	 */
	public void setManualScalingEnabled(boolean enabled) {
		// The boolean becomes 1 or 0 for the native setting, and getManualScalingEnabled() treats
		// any non-zero value as enabled.
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING.getValue(), enabled ? 1 : 0);
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set the min temperature. Used for the color map of the palette to be in the lower bound
	 * of the color map.
	 *
	 * @param manualScalingMinTemperature  minimum temperature
	 * @param units                        can be Kelvin, Celsius or Fahrenheit
	 */
	public void setManualScalingMinTemperature(float manualScalingMinTemperature, TemperatureUnit.Units units) {
		// Normalised to Kelvin so the stored value matches the Kelvin defaults and what
		// configureIrModule() pushes. It is then persisted, sent to the native layer and mirrored
		// in configuration before the listener is told.
		manualScalingMinTemperature = TemperatureUnit.toKelvin(manualScalingMinTemperature, units);
		
		putScalingMinTemperature(manualScalingMinTemperature);
		settingsEditor.commit();
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING_MIN_TEMP.getValue(), manualScalingMinTemperature);
		configuration.manualScalingMinTemperature = manualScalingMinTemperature;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Set the max temperature. Used for the color map of the palette to be in the upper bound
	 * of the color map.
	 *
	 * @param manualScalingMaxTemperature  maximum temperature
	 * @param units                        can be Kelvin, Celsius or Fahrenheit
	 */
	public void setManualScalingMaxTemperature(float manualScalingMaxTemperature, TemperatureUnit.Units units) {
		// Follows the same sequence as the minimum setter: Kelvin conversion, then persist,
		// native, memory and notify.
		manualScalingMaxTemperature = TemperatureUnit.toKelvin(manualScalingMaxTemperature, units);
		
		putScalingMaxTemperature(manualScalingMaxTemperature);
		settingsEditor.commit();
		FlirNative.setSetting(FlirNative.SettingsRef.SCALING_MAX_TEMP.getValue(), manualScalingMaxTemperature);
		configuration.manualScalingMaxTemperature = manualScalingMaxTemperature;
		listener.onConfigurationChanged(configuration);
	}
	
	/**
	 * Getters for the stored settings of the available {@link ConfigurationKeys}.
	 *
	 * @return the current application state
	 */
	public CameraApplication.ApplicationState getApplicationState() {
		return configuration.applicationState;
	}
	
	public PaletteType getSelectedPalette() {
		return configuration.selectedPalette;
	}
	
	public boolean getFlashEnabled() {
		return configuration.flashEnabled;
	}
	
	public boolean getCrossHairEnabled() {
		return configuration.crossHairEnabled;
	}
	
	public boolean getMetadataEnabled() {
		return configuration.metadataEnabled;
	}
	
	public TemperatureUnit.Units getSelectedUnit() {
		return configuration.selectedUnit;
	}
	
	public float getEmissivity() {
		float temp = FlirNative.getSetting(FlirNative.SettingsRef.SCENE_EMISSIVITY.getValue());
		// US symbols guarantee a '.' separator, so Float.parseFloat can read the text. The "#.##"
		// pattern keeps at most two fraction digits and no leading zero, e.g. 0.95 formats as
		// ".95", which parses back to 0.95.
		return Float.parseFloat(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(Util.roundToNumberOfDecimals(temp, 2)));
	}
	
	public float getBackgroundTemperature(TemperatureUnit.Units units) {
		float temp = FlirNative.getSetting(FlirNative.SettingsRef.SCENE_BACKGROUND_TEMP.getValue());
		// The native value is in Kelvin and is converted to the requested unit before rounding.
		temp = TemperatureUnit.fromKelvin(temp, units);
		// The "#.#" pattern keeps one fraction digit and drops a zero one, so 21.0 formats as "21"
		// and parses back to 21.0.
		return Float.parseFloat(new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US)).format(Util.roundToNumberOfDecimals(temp, 1)));
	}
	
	public boolean getManualScalingEnabled() {
		// This is an exact comparison with 0.0f: the 0 written by configureIrModule() or
		// setManualScalingEnabled(false) reads as disabled, and any other value as enabled.
		return FlirNative.getSetting(FlirNative.SettingsRef.SCALING.getValue()) != 0.0f;
	}
	
	public float getManualScalingMinTemperature(TemperatureUnit.Units units) {
		// Reads the native setting rather than configuration, so it reflects whatever was last
		// sent to FlirNative.
		float temp = FlirNative.getSetting(FlirNative.SettingsRef.SCALING_MIN_TEMP.getValue());
		temp = TemperatureUnit.fromKelvin(temp, units);
		return Float.parseFloat(new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US)).format(Util.roundToNumberOfDecimals(temp, 1)));
	}
	
	public float getManualScalingMaxTemperature(TemperatureUnit.Units units) {
		float temp = FlirNative.getSetting(FlirNative.SettingsRef.SCALING_MAX_TEMP.getValue());
		temp = TemperatureUnit.fromKelvin(temp, units);
		return Float.parseFloat(new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US)).format(Util.roundToNumberOfDecimals(temp, 1)));
	}
	
	/**
	 * Changes only the in-memory flag, which loadConfiguration() takes from Platform and not from
	 * preferences. CameraManager.handleFlir() sees the new value on its next call.
	 */
	public void setIrModuleInstalled(boolean irModuleInstalled) {
		getConfiguration().irModuleInstalled = irModuleInstalled;
	}
}
