/*
 * Tests the settings panel, the mode tabs and the numeric keypad in IR mode, with RecordingGL
 * shadows installed. Each test can therefore check what the renderer drew as well as the saved
 * preferences and the values sent to the native module. openPage opens the settings tab and clicks
 * a row, type presses keypad keys on the latest dialog, and tapMiddle sends a real touch through
 * the window. As the tests use them, rows 0 to 5 are palette, cross-hair, metadata, emissivity and
 * background, unit, and manual scaling.
 */
package com.dalvavia.flircamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvavia.flircamera.CameraApplication;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.NumPadConfiguration;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGL.Calls.class, RecordingGL.Text.class},
        instrumentedPackages = "com.dalvavia.flircamera.view.gl.texample2")
public class SettingsTest {
    private Host host;

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CameraApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Before
    public void startInIrMode() {
        ShadowFlirNative.reset();
        host = Host.start(true, false);
        host.frame();
        // The list is cleared after the first frame so each test records only its own drawing.
        RecordingGL.drawn.clear();
    }

    private void openPage(int row) {
        host.view(R.id.tabSettingsButton).performClick();
        host.idle();
        ListView list = host.view(R.id.settings_list);
        list.performItemClick(list.getChildAt(row), row, row);
        host.idle();
    }

    private static final int[] DIGITS = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4,
            R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9};

    /**
     * Presses keypad keys: digits, '.', '-', '<' to erase and '!' to close.
     */
    private void type(String keys) {
        NumericPopup popup = (NumericPopup) ShadowDialog.getLatestDialog();
        for (char key : keys.toCharArray()) {
            // Each key character maps to its button. Any other character is taken as a digit, so a
            // character outside 0 to 9 would index past DIGITS.
            int id = key == '<' ? R.id.numpad_erase : key == '.' ? R.id.numpad_dot : key == '-' ? R.id.numpad_negative
                    : key == '!' ? R.id.numpad_close : DIGITS[key - '0'];
            popup.findViewById(id).performClick();
        }
    }

    /**
     * Touches the middle of the view through the window, as a finger would, so that anything
     * drawn over the view gets the touch first.
     */
    private void tapMiddle(int id) {
        View view = host.view(id);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // The point is the view's centre in window coordinates. For example, a view at (100, 40)
        // sized 80x60 gives (140, 70).
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = host.activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, so the pair reads as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    private String keypadValue() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numpad_value)).getText().toString();
    }

    @Test
    public void modeTabsSwitchAndSaveTheMode() {
        tapMiddle(R.id.tabCameraModeButton);
        // Camera mode saves applicationState 0 and disables both its own tab and the settings tab.
        assertEquals(0, preferences().getInt("applicationState", -1));
        assertFalse(host.view(R.id.tabCameraModeButton).isEnabled());
        assertFalse(host.view(R.id.tabSettingsButton).isEnabled());

        tapMiddle(R.id.tabIrModeButton);
        // IR mode saves 1 and enables the settings tab again.
        assertEquals(1, preferences().getInt("applicationState", -1));
        assertFalse(host.view(R.id.tabIrModeButton).isEnabled());
        assertTrue(host.view(R.id.tabSettingsButton).isEnabled());
    }

    @Test
    public void flashToggleShowsAndSavesItsState() {
        ImageButton flash = host.view(R.id.flashToggleButton);
        tapMiddle(R.id.flashToggleButton);

        // Turning the flash on saves true and shows flash_on_icon. A second tap switches the icon
        // back.
        assertTrue(preferences().getBoolean("flashEnabled", false));
        assertEquals(R.drawable.flash_on_icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        tapMiddle(R.id.flashToggleButton);
        assertEquals(R.drawable.flash_off_icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void settingsPanelShowsTheChosenPageAndOverlayClosesIt() {
        openPage(3);

        ListView list = host.view(R.id.settings_list);
        // Six rows, one for each of pages 0 to 5. The chosen row 3 is painted tab_focused.
        assertEquals(6, list.getCount());
        assertEquals(View.VISIBLE, host.view(R.id.settings_overlay).getVisibility());
        assertEquals(host.activity.getResources().getColor(R.color.tab_focused),
                ((ColorDrawable) list.getChildAt(3).getBackground()).getColor());
        assertNotNull(host.view(R.id.emissivity_value));

        host.view(R.id.settings_overlay).performClick();
        assertEquals(View.INVISIBLE, host.view(R.id.settings_overlay).getVisibility());
    }

    @Test
    public void onlyTheChosenRowIsHighlightedWhenNotAllRowsAreOnScreen() {
        host.view(R.id.tabSettingsButton).performClick();
        ListView list = host.view(R.id.settings_list);
        // Only two rows fit, and selecting 4 scrolls so that positions 4 and 5 show, with position
        // 5 as child 1.
        list.getLayoutParams().height = list.getChildAt(0).getHeight() * 2;
        list.requestLayout();
        list.setSelection(4);
        host.idle();

        list.performItemClick(list.getChildAt(1), 5, 5);
        host.idle();
        int focused = host.activity.getResources().getColor(R.color.tab_focused);
        int plain = host.activity.getResources().getColor(R.color.background);
        // Only position 5 is highlighted, and its visible neighbour keeps the plain background.
        assertEquals(focused, ((ColorDrawable) list.getChildAt(5 - list.getFirstVisiblePosition()).getBackground()).getColor());
        assertEquals(plain, ((ColorDrawable) list.getChildAt(4 - list.getFirstVisiblePosition()).getBackground()).getColor());
        assertNotNull(host.view(R.id.enableManualScaling));

        SettingsList adapter = (SettingsList) list.getAdapter();
        // The view built for highlighted row 5 is reused to bind row 1. It must come back plain,
        // so recycling resets the highlight.
        View recycled = adapter.getView(1, adapter.getView(5, null, list), list);
        assertEquals(plain, ((ColorDrawable) recycled.getBackground()).getColor());
    }

    @Test
    public void paletteChoiceIsSavedAndDrawn() {
        openPage(0);
        RadioButton iron = host.view(R.id.palette_iron);
        // Iron is the palette checked by default.
        assertTrue(iron.isChecked());
        host.frame();
        String ironTexture = textureDrawnAfterFrame();

        host.view(R.id.palette_grey).performClick();
        host.idle();
        String greyTexture = textureDrawnAfterFrame();

        // Grey saves palette index 2, and a different texture is bound before the thermal quad.
        assertEquals(2, preferences().getInt("selectedPalette", -1));
        assertFalse(ironTexture.equals(greyTexture));
    }

    /**
     * The texture bound for the palette: the last one bound before the thermal quad is drawn.
     */
    private String textureDrawnAfterFrame() {
        RecordingGL.drawn.clear();
        host.frame();
        int quad = RecordingGL.drawn.indexOf("quad");
        // indexOf returns -1 when no quad was drawn, so get(-2) throws, and a quad drawn as the
        // very first call makes get(-1) throw.
        return RecordingGL.drawn.get(quad - 1);
    }

    @Test
    public void crossHairAndMetadataAreSavedAndDrawnOnScreenAndPhoto() {
        openPage(1);
        host.view(R.id.enableCrossHair).performClick();
        openPage(2);
        host.view(R.id.enableMetadata).performClick();
        RecordingGL.drawn.clear();

        host.view(R.id.shutterButton).performClick();
        host.frame();

        assertTrue(preferences().getBoolean("crossHairEnabled", false));
        assertTrue(preferences().getBoolean("metadataEnabled", false));
        // The shutter press and one frame draw both the screen and the photo, so the cross-hair
        // appears as two "lines" entries.
        assertEquals("screen and photo", 2, java.util.Collections.frequency(RecordingGL.drawn, "lines"));
        assertTrue(RecordingGL.drewText("Spot 37.4\u00B0C"));
        assertTrue(RecordingGL.drewText("E 0.95"));
        // The metadata shows spot, emissivity and background, with the background at 20.0 °C since
        // nothing changed it.
        assertTrue(RecordingGL.drewText("Bg 20.0\u00B0C"));
    }

    @Test
    public void emissivityAndBackgroundGoThroughTheKeypadToTheModule() {
        openPage(3);
        host.view(R.id.emissivity_value).performClick();
        // Four erases clear the shown value, and typing ".85" displays "0.85", so the keypad adds
        // a leading zero.
        type("<<<<.85");
        assertEquals("0.85", keypadValue());
        // A third decimal digit is refused, so the value stays 0.85, and '!' closes the keypad and
        // applies it.
        type("1!");

        assertEquals("0.85", ((EditText) host.view(R.id.emissivity_value)).getText().toString());
        host.frame();
        assertEquals(0.85f, host.renderer.mFlirInfo.mEmissivity, 0.0001f);

        host.view(R.id.background_temperature_value).performClick();
        // -10 °C shows as -10.0 in the field and reaches FlirInfo as 263.15 K.
        type("<<<<-10!");
        assertEquals("-10.0", ((EditText) host.view(R.id.background_temperature_value)).getText().toString());
        host.frame();
        assertEquals(263.15f, host.renderer.mFlirInfo.mBackgroundTemp, 0.01f);
    }

    @Test
    public void keypadRefusesValuesPastItsLimits() {
        openPage(3);
        host.view(R.id.background_temperature_value).performClick();
        // A digit that would go past 999 is refused, and the same holds for -999.
        type("<<<<9999");
        assertEquals("999", keypadValue());
        type("<<<-9999");
        assertEquals("-999", keypadValue());
        type("<<<<.55");
        // The background allows one decimal, so the second 5 is dropped: ".55" gives 0.5.
        assertEquals("0.5", keypadValue());
        // Three erases empty "0.5", and closing with an empty value leaves 0.0 in the field.
        type("<<<!");
        assertEquals("0.0", ((EditText) host.view(R.id.background_temperature_value)).getText().toString());

        host.view(R.id.emissivity_value).performClick();
        type("<<<<2");
        // Emissivity refuses 2 outright, and after 1 the dot is refused as well.
        assertEquals("", keypadValue());
        type("1.");
        assertEquals("1", keypadValue());

        // A keypad with min 5 must still accept 1 on the way to 10, so the minimum is not checked
        // on each digit.
        new NumericPopup(host.activity, new NumPadConfiguration.Builder().min(5).max(50).decimals(1)
                .listener(host.activity).build()).show();
        type("<<<10");
        assertEquals("digits may pass through values below a positive min", "10", keypadValue());
    }

    @Test
    public void unitIsSavedAndFollowedByFieldsKeypadAndOverlay() {
        openPage(2);
        host.view(R.id.enableMetadata).performClick();
        openPage(4);
        host.view(R.id.setFahrenheit).performClick();
        host.idle();

        // Fahrenheit saves unit 2 and unchecks Celsius.
        assertEquals(2, preferences().getInt("selectedUnit", -1));
        assertFalse(((CheckBox) host.view(R.id.setCelsius)).isChecked());
        RecordingGL.drawn.clear();
        host.frame();
        // The 20 °C background is drawn in Fahrenheit: 20 × 9/5 + 32 = 68.0.
        assertTrue(RecordingGL.drewText("Bg 68.0\u00B0F"));

        openPage(3);
        // The field, its header and the keypad description all switch to °F as well.
        assertEquals("68.0", ((EditText) host.view(R.id.background_temperature_value)).getText().toString());
        assertTrue(((TextView) host.view(R.id.backgroundTemperatureHeader)).getText().toString().endsWith("(\u00B0F)"));
        host.view(R.id.background_temperature_value).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.numpad_description)).getText().toString().endsWith("(\u00B0F)"));
    }

    @Test
    public void manualScalingSendsItsRangeToTheModule() {
        openPage(5);
        host.view(R.id.enableManualScaling).performClick();
        host.view(R.id.manual_scaling_min_temperature_value).performClick();
        type("<<<<30!");
        host.view(R.id.manual_scaling_max_temperature_value).performClick();
        type("<<<<<40!");
        host.frame();

        assertEquals("30.0", ((EditText) host.view(R.id.manual_scaling_min_temperature_value)).getText().toString());
        assertEquals("40.0", ((EditText) host.view(R.id.manual_scaling_max_temperature_value)).getText().toString());
        assertTrue(host.renderer.mFlirInfo.mManualScaling);
        // 30 °C and 40 °C reach the module as 303.15 K and 313.15 K, and the max is also saved in
        // preferences in Kelvin.
        assertEquals(303.15f, FlirNative.getSetting(FlirNative.SettingsRef.SCALING_MIN_TEMP.getValue()), 0.01f);
        assertEquals(313.15f, FlirNative.getSetting(FlirNative.SettingsRef.SCALING_MAX_TEMP.getValue()), 0.01f);
        assertEquals(313.15f, preferences().getFloat("manualScalingMaxTemp", 0f), 0.01f);
    }

    @Test
    public void irModuleFailingFallsBackToCameraMode() {
        // With no module present, the IR start falls back to camera mode: both mode tabs are
        // disabled, the camera selector is hidden, and mode 0 is saved.
        ShadowFlirNative.setPresent(false);
        Host fallback = Host.start(true, false);

        assertFalse(fallback.view(R.id.tabCameraModeButton).isEnabled());
        assertFalse(fallback.view(R.id.tabIrModeButton).isEnabled());
        assertEquals(View.INVISIBLE, fallback.view(R.id.CameraSelectContainer).getVisibility());
        assertEquals(0, preferences().getInt("applicationState", -1));
    }
}
