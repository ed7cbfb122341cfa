/*
 * Tests ConfigurationManager loading from a SharedPreferences file named "test", with
 * ShadowFlirNative reset before each test. The cases cover the defaults, saved values read back
 * and passed to the module, how unreadable settings are handled, and temperatures converted to
 * kelvin for storage and back to any unit on request. The last case checks that
 * Configuration.validate falls back from the IR state when no module is installed.
 */
package com.dalvavia.flircamera.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvavia.flircamera.CameraApplication.ApplicationState;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.model.Configuration;
import com.dalvavia.flircamera.model.PaletteType;
import com.dalvavia.flircamera.model.TemperatureUnit.Units;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationManagerTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        ShadowFlirNative.reset();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE);
    }

    private ConfigurationManager load() {
        // The change listener ignores every update; the tests look only at the manager and the
        // stored values.
        return new ConfigurationManager(preferences, configuration -> { });
    }

    @Test
    public void defaultsWithoutSavedSettings() {
        ConfigurationManager manager = load();

        assertEquals(ApplicationState.Camera, manager.getApplicationState());
        assertEquals(PaletteType.IRON, manager.getSelectedPalette());
        assertEquals(Units.Celsius, manager.getSelectedUnit());
        assertFalse(manager.getFlashEnabled());
        // The default manual scaling range is 273.15 K to 373.15 K, that is 0 °C to 100 °C.
        assertEquals(273.15f, manager.getConfiguration().manualScalingMinTemperature, 0f);
        assertEquals(373.15f, manager.getConfiguration().manualScalingMaxTemperature, 0f);
    }

    @Test
    public void savedSettingsLoadAndTheModuleGetsTheScalingRange() {
        // The saved indices 3 and 2 are expected to load as the RAIN palette and Fahrenheit; the
        // minimum is stored in kelvin.
        preferences.edit().putInt("selectedPalette", 3).putInt("selectedUnit", 2).putBoolean("crossHairEnabled", true)
                .putFloat("manualScalingMinTemp", 300f).commit();
        ConfigurationManager manager = load();

        manager.configureIrModule();

        assertEquals(PaletteType.RAIN, manager.getSelectedPalette());
        assertEquals(Units.Fahrenheit, manager.getSelectedUnit());
        assertTrue(manager.getCrossHairEnabled());
        // 300 K is 26.85 °C, or 80.33 °F; the tight tolerance only passes if the value comes back
        // rounded to one decimal, 80.3.
        assertEquals(80.3f, manager.getManualScalingMinTemperature(Units.Fahrenheit), 0.0001f);
        // Emissivity and manual scaling were not saved, so their defaults must come back: 0.95 and
        // off.
        assertEquals(0.95f, manager.getEmissivity(), 0f);
        assertFalse(manager.getManualScalingEnabled());
    }

    @Test
    public void unreadableSettingsAreReset() {
        // Palette 42 is out of range; the test expects every key cleared, including the readable
        // flashEnabled.
        preferences.edit().putInt("selectedPalette", 42).putBoolean("flashEnabled", true).commit();

        load();

        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void setValuesAreStoredInKelvinAndReadBackInTheUnitAsked() {
        ConfigurationManager manager = load();

        // 68 °F is 20 °C, or 293.15 K, which must reach the module's background setting.
        manager.setBackgroundTemperature(68f, Units.Fahrenheit);
        manager.setManualScalingMaxTemperature(40f, Units.Celsius);

        assertEquals(293.15f, FlirNative.getSetting(FlirNative.SettingsRef.SCENE_BACKGROUND_TEMP.getValue()), 0.01f);
        assertEquals(20f, manager.getBackgroundTemperature(Units.Celsius), 0f);
        // 40 °C is kept as 313.15 K, and read back in Fahrenheit it is 104 °F.
        assertEquals(313.15f, preferences.getFloat("manualScalingMaxTemp", 0f), 0.01f);
        assertEquals(104f, manager.getManualScalingMaxTemperature(Units.Fahrenheit), 0f);
    }

    @Test
    public void irStateFallsBackToCameraWithoutTheModule() {
        Configuration configuration = new Configuration();
        configuration.applicationState = ApplicationState.Flir;
        configuration.irModuleInstalled = true;
        assertTrue(configuration.validate());

        configuration.irModuleInstalled = false;
        // validate returns false when it had to change something, here switching the state back to
        // Camera.
        assertFalse(configuration.validate());
        assertEquals(ApplicationState.Camera, configuration.applicationState);
    }
}
