/*
 * Shows and drives the calibration steps (FFC, low and high temperature reference, calibrate) for
 * one gain, passing button presses to the shared CalibrationManager. It registers itself as the
 * manager's calibration listener and redraws from manager state on acquisition and calibration
 * events. A pressed low or high button stays in its pressed drawable until onAcquired or onAborted
 * resets it. setCalibrationManager must run before the view is created, since renderUI reads the
 * manager.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvavia.flircamera.CalibrationEventListener;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.manager.CalibrationManager;

public class CalibrationFragment extends Fragment implements CalibrationEventListener {

    /**
     * Must be set through setCalibrationManager, which also registers this fragment as a listener.
     */
    public CalibrationManager calibrationManager;
    private FlirNative.GainRef gainMode;
    private View view;

    private TextView o_textView;
    private TextView r_textView;

    /**
     * Button pressed for the sample still being acquired, paired with the check view to show once
     * onAcquired reports it.
     */
    private Button selectedButton;
    private View selectedCheck;

    private View calibration_low_done;
    private View calibration_high_done;
    private View calibration_ffc_done;
    private View calibration_calibrate_done;

    /**
     * Only gates the click listeners; the public on* methods still work, which lets auto
     * calibration drive the steps while the buttons are locked.
     */
    private boolean buttonsEnabled = true;

    public CalibrationFragment() {
    }

    /**
     * Requires onCreateView to have run, since it reads the view. It asks the manager to take the
     * low-temperature reference and remembers the button and its check so that onAcquired can
     * reset the button and show the check.
     */
    public void onCalibrateSetLowTemp() {

        Button b = view.findViewById(R.id.calibrate_low_temp_button);
        calibrationManager.setLowTemp();
        selectedButton = b;
        selectedCheck = calibration_low_done;
        b.setBackgroundResource(R.drawable.flat_button_pressed);
    }

    public void onCalibrateSetHighTemp() {
        Button b = view.findViewById(R.id.calibrate_high_temp_button);
        calibrationManager.setHighTemp();
        selectedButton = b;
        selectedCheck = calibration_high_done;
        b.setBackgroundResource(R.drawable.flat_button_pressed);
    }

    public void onCalibratePerformFfc() { calibrationManager.performFFC(); }

    public void onCalibrateExe() { calibrationManager.calibrate(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.calibrate_fragment, container, false);

        o_textView = view.findViewById(R.id.calibration_o);
        r_textView = view.findViewById(R.id.calibration_r);

        // The check marks are looked up through the root view rather than the inflated layout
        // alone.
        calibration_low_done = view.getRootView().findViewById(R.id.calibration_low_done);
        calibration_high_done = view.getRootView().findViewById(R.id.calibration_high_done);
        calibration_ffc_done = view.getRootView().findViewById(R.id.calibration_ffc_done);
        calibration_calibrate_done = view.getRootView().findViewById(R.id.calibration_calibrate_done);

        Button button = view.findViewById(R.id.calibrate_low_temp_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled) {
                    onCalibrateSetLowTemp();
                }
            }
        });

        button = view.findViewById(R.id.calibrate_high_temp_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled) {
                    onCalibrateSetHighTemp();
                }
            }
        });

        view.findViewById(R.id.calibrate_perform_ffc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled) {
                    onCalibratePerformFfc();
                }
            }
        });

        view.findViewById(R.id.calibrate_calibrate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled) {
                    onCalibrateExe();
                }
            }
        });

        // Draws the initial state right after inflation, so a fragment swapped back in shows the
        // manager's current progress.
        renderUI();

        return view;
    }

    /**
     * Rebuilds every indicator from the manager for the current gain and does nothing before the
     * view exists; a null gainMode leaves the header text unchanged.
     */
    public void renderUI() {

        if (view == null) {
            return;
        }

        if (gainMode == FlirNative.GainRef.LOW_GAIN) {
            TextView tv = view.findViewById(R.id.calibration_header);
            tv.setText("LOW GAIN");
        } else if (gainMode == FlirNative.GainRef.HIGH_GAIN) {
            TextView tv = view.findViewById(R.id.calibration_header);
            tv.setText("HIGH GAIN");
        }

        int r = calibrationManager.getR(gainMode);
        int o = calibrationManager.getO(gainMode);

        // Integer.MIN_VALUE marks an unset value, and both fields are blanked if either is unset:
        // o = 12 with r = MIN_VALUE shows nothing.
        if (o > Integer.MIN_VALUE && r > Integer.MIN_VALUE) {
            o_textView.setText(o + "");
            r_textView.setText(r + "");
        } else {
            o_textView.setText("");
            r_textView.setText("");
        }

        toggleVisibility(calibration_ffc_done, calibrationManager.getHasPerformedFFC(gainMode));
        toggleVisibility(calibration_low_done, calibrationManager.hasSetLowTemp(gainMode));
        toggleVisibility(calibration_high_done, calibrationManager.hasSetHighTemp(gainMode));
        toggleVisibility(calibration_calibrate_done, calibrationManager.isCalibrated(gainMode));

        if (view != null) {
            // Sampling and calibrate buttons are enabled only in calibration mode; the FFC button
            // stays enabled in all modes.
            view.findViewById(R.id.calibrate_low_temp_button).setEnabled(calibrationManager.isInCalibrationMode());
            view.findViewById(R.id.calibrate_high_temp_button).setEnabled(calibrationManager.isInCalibrationMode());
            view.findViewById(R.id.calibrate_calibrate_button).setEnabled(calibrationManager.isInCalibrationMode());
        }
    }

    private void toggleVisibility(View v, boolean b) {
        if (b) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the gain on the shared manager first, so switching fragments also changes the manager's
     * gain; this needs calibrationManager to be set already.
     */
    public void setGainMode(FlirNative.GainRef mode) {
        calibrationManager.setGainMode(mode);
        gainMode = mode;
    }

    @Override
    public void onAcquiring(FlirNative.GainRef mode, CalibrationManager.CalibrationSteps step) {
    }

    /**
     * Resets the pressed button and shows its check before redrawing; renderUI then sets the
     * checks again from manager state.
     */
    @Override
    public void onAcquired(FlirNative.GainRef mode, CalibrationManager.CalibrationSteps step) {

        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.flat_button);
            selectedButton = null;
            if (selectedCheck != null) {
                selectedCheck.setVisibility(View.VISIBLE);
                selectedCheck = null;
            }
        }

        renderUI();
    }

    @Override
    public void onCalibrated(FlirNative.GainRef mode) {
        renderUI();
    }

    /**
     * Clears the pressed state without showing a check, so an aborted sample leaves no done mark.
     */
    @Override
    public void onAborted() {

        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.flat_button);
            selectedButton = null;
            selectedCheck = null;
        }
    }

    public void setCalibrationManager(CalibrationManager calibrationManager) {
        this.calibrationManager = calibrationManager;
        this.calibrationManager.addListener(CalibrationManager.ListenerType.Calibration, this);
    }

    public void buttonsEnabled(boolean b) {
        buttonsEnabled = b;
    }
}
