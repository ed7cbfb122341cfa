/*
 * Drives the calibration panel through the running activity with the native module shadowed. Each
 * test opens the calibration tab, then picks list rows, arms sample buttons and fires the shutter.
 * ShadowFlirNative.setScene places a reference temperature in front of the camera before a sample
 * is taken. Results are read back from the native settings, from the visibility and tint of the
 * done marks, and from the saved calibration_data file. The tests cover committing and reloading a
 * calibration, aborting an armed sample, and stopping auto calibration when the panel closes.
 */
package com.dalvavia.flircamera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.Calibration;
import com.dalvavia.flircamera.stubs.ShadowFlirNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private Host host;

    @Before
    public void openCalibrationPanel() {
        // Native state is static, so it is reset before each test to keep samples and settings
        // from leaking between tests.
        ShadowFlirNative.reset();
        host = Host.start(true, true);
        host.frame();
        host.view(R.id.tabCalibrationButton).performClick();
        host.idle();
    }

    private void click(int id) {
        host.view(id).performClick();
        host.idle();
    }

    private void clickRow(int position) {
        ListView list = host.view(R.id.calibration_list);
        // performItemClick needs the row's view. getChildAt(position) gives the right view only
        // while the list shows every row from the first, which holds for the eight rows in the
        // default layout.
        list.performItemClick(list.getChildAt(position), position, position);
        host.idle();
    }

    /**
     * Arms a sample with the reference in front of the camera and takes it with the shutter.
     */
    private void sample(int button, float reference) {
        // The scene is set before arming, so the shutter press samples this reference.
        ShadowFlirNative.setScene(reference, reference);
        click(button);
        click(R.id.shutterButton);
    }

    private static float setting(FlirNative.SettingsRef setting) {
        return FlirNative.getSetting(setting.getValue());
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private int markColour(int id) {
        ImageView mark = host.view(id);
        // The cast assumes the mark is tinted with a PorterDuffColorFilter. Any other kind of
        // filter throws ClassCastException, and no filter at all throws NullPointerException.
        return ((android.graphics.PorterDuffColorFilter) mark.getColorFilter()).getColor();
    }

    private int backgroundOf(int id) {
        // Robolectric records the resource a drawable was inflated from, so the button state is
        // compared by drawable resource rather than by pixels.
        return shadowOf(host.view(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void panelOpensOnHighGainWithEmissivityOneAndRestoresOnClose() {
        // The panel lists eight steps. The row positions the tests click (1, 2, 4, 5 and 7) index
        // into this list.
        assertEquals(8, ((ListView) host.view(R.id.calibration_list)).getCount());
        assertEquals("HIGH GAIN", text(R.id.calibration_header));
        assertEquals(FlirNative.GainRef.HIGH_GAIN.getValue(), setting(FlirNative.SettingsRef.GAIN), 0f);
        assertEquals(1f, setting(FlirNative.SettingsRef.SCENE_EMISSIVITY), 0f);

        // Tapping the overlay closes the panel, which must restore emissivity to 0.95 and the gain
        // to auto.
        click(R.id.settings_overlay);

        assertEquals(0.95f, setting(FlirNative.SettingsRef.SCENE_EMISSIVITY), 0.0001f);
        assertEquals(FlirNative.GainRef.AUTO_GAIN.getValue(), setting(FlirNative.SettingsRef.GAIN), 0f);
    }

    @Test
    public void calibrationCorrectsTheGainAndIsLoadedAtTheNextStart() {
        // Row 5 is the verification page. A read taken before anything is calibrated is marked
        // red.
        clickRow(5);
        sample(R.id.verification_read_low_button, Calibration.LOW_REF);
        assertEquals(host.activity.getResources().getColor(R.color.red), markColour(R.id.verification_low_done));

        clickRow(4);
        click(R.id.calibrate_calibrate_button);
        // Pressing calibrate before the FFC and both samples leaves the O field empty.
        assertEquals("without samples nothing is calibrated", "", text(R.id.calibration_o));
        click(R.id.calibrate_perform_ffc);
        sample(R.id.calibrate_low_temp_button, Calibration.LOW_REF);
        sample(R.id.calibrate_high_temp_button, Calibration.HIGH_REF);
        click(R.id.calibrate_calibrate_button);

        assertEquals(View.VISIBLE, host.view(R.id.calibration_ffc_done).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.calibration_low_done).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.calibration_high_done).getVisibility());
        assertEquals(View.VISIBLE, host.view(R.id.calibration_calibrate_done).getVisibility());
        String o = text(R.id.calibration_o);
        String r = text(R.id.calibration_r);
        // The O field matches what the module reports at index 0, so the new calibration reached
        // the module.
        assertEquals(o, String.valueOf(FlirNative.getCaliValue(FlirNative.GainRef.LOW_GAIN.getValue(), 0)));
        // calibration_data in the app's files directory is what the next start reads back.
        assertTrue(new File(host.activity.getFilesDir(), "calibration_data").exists());

        clickRow(5);
        click(R.id.verification_perform_ffc);
        sample(R.id.verification_read_low_button, Calibration.LOW_REF);
        sample(R.id.verification_read_high_button, Calibration.HIGH_REF);
        int green = host.activity.getResources().getColor(R.color.green);
        // After calibrating, the same reads at the two references are marked green.
        assertEquals(green, markColour(R.id.verification_low_done));
        assertEquals(green, markColour(R.id.verification_high_done));
        assertEquals("0.0\u00B0C", text(R.id.verification_expected_low));
        assertEquals("70.0\u00B0C", text(R.id.verification_expected_high));

        // Native state is cleared and a fresh activity is started. Equal O and R values therefore
        // prove they were loaded from the saved file.
        ShadowFlirNative.reset();
        Host.start(true, false);
        assertEquals(o, String.valueOf(FlirNative.getCaliValue(FlirNative.GainRef.LOW_GAIN.getValue(), 0)));
        assertEquals(r, String.valueOf(FlirNative.getCaliValue(FlirNative.GainRef.LOW_GAIN.getValue(), 1)));
    }

    @Test
    public void armingAnotherStepOrChangingPageAbortsTheArmedSample() {
        // Arming a step shows the pressed background, and arming the high step right after puts
        // the low button back to flat.
        click(R.id.calibrate_low_temp_button);
        assertEquals(R.drawable.flat_button_pressed, backgroundOf(R.id.calibrate_low_temp_button));

        click(R.id.calibrate_high_temp_button);
        assertEquals(R.drawable.flat_button, backgroundOf(R.id.calibrate_low_temp_button));

        // Moving to row 2 aborts the armed high sample, so the shutter press samples nothing and
        // neither done mark shows once back on row 1.
        clickRow(2);
        click(R.id.shutterButton);
        clickRow(1);
        assertEquals(View.INVISIBLE, host.view(R.id.calibration_high_done).getVisibility());
        assertEquals(View.INVISIBLE, host.view(R.id.calibration_low_done).getVisibility());
    }

    @Test
    public void closingThePanelInterruptsAutoCalibration() {
        // Row 7 starts auto calibration.
        clickRow(7);
        ShadowLog.clear();
        // While auto calibration runs, the step buttons are locked, so the FFC press leaves its
        // mark hidden.
        click(R.id.calibrate_perform_ffc);
        assertEquals("buttons locked", View.INVISIBLE, host.view(R.id.calibration_ffc_done).getVisibility());

        // The log was cleared just before, so any ThermalCamera message shows that auto
        // calibration is under way before the panel is closed.
        host.waitFor(() -> !ShadowLog.getLogsForTag("ThermalCamera").isEmpty());
        click(R.id.settings_overlay);
        ListView list = host.view(R.id.calibration_list);
        int red = host.activity.getResources().getColor(R.color.red);
        // The row turns red some time after the close, so the test polls instead of asserting at
        // once.
        host.waitFor(() -> list.getChildAt(7).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) list.getChildAt(7).getBackground()).getColor() == red);

        assertEquals(red, ((ColorDrawable) list.getChildAt(7).getBackground()).getColor());
        // After reopening, the FFC press works again, so closing the panel released the lock.
        click(R.id.tabCalibrationButton);
        click(R.id.calibrate_perform_ffc);
        assertEquals("buttons unlocked", View.VISIBLE, host.view(R.id.calibration_ffc_done).getVisibility());
    }

    @Test
    public void aListTallerThanItsRoomHighlightsAndMarksTheRowsOnScreen() {
        ListView list = host.view(R.id.calibration_list);
        // Shrinking the list to three rows forces row 7 to be scrolled in, so it is no longer
        // child 7.
        list.getLayoutParams().height = list.getChildAt(0).getHeight() * 3;
        list.requestLayout();
        list.setSelection(7);
        host.idle();
        // The child index is the position minus the first visible position. For example, with rows
        // 5 to 7 showing, row 7 is child 2.
        View autoRow = list.getChildAt(7 - list.getFirstVisiblePosition());

        ShadowLog.clear();
        list.performItemClick(autoRow, 7, 7);
        host.idle();
        // The scrolled-in row is still highlighted, and after the close it turns red, just as in
        // the full-list case.
        assertEquals(R.color.tab_focused, shadowOf(autoRow.getBackground()).getCreatedFromResId());
        host.waitFor(() -> !ShadowLog.getLogsForTag("ThermalCamera").isEmpty());
        click(R.id.settings_overlay);
        int red = host.activity.getResources().getColor(R.color.red);
        host.waitFor(() -> autoRow.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) autoRow.getBackground()).getColor() == red);
        assertEquals(red, ((ColorDrawable) autoRow.getBackground()).getColor());
    }
}
