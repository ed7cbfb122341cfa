/*
 * Guides a verification run: the user asks CalibrationManager for a low reading, a high reading
 * and a flat-field correction, and the screen shows each reading beside its fixed reference with a
 * red or green marker. setCalibrationManager and setConfigurationManager must be called before the
 * view is created, because onCreateView ends in renderUI, which uses both. Readings finish later
 * through callbacks: onAcquired releases the pressed button and redraws, while onAborted only
 * releases the button. buttonsEnabled lets the owner block all three actions without disabling the
 * widgets.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvavia.flircamera.CalibrationEventListener;
import com.dalvavia.flircamera.FlirNative;
import com.dalvavia.flircamera.Platform;
import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.manager.CalibrationManager;
import com.dalvavia.flircamera.manager.ConfigurationManager;
import com.dalvavia.flircamera.model.Calibration;
import com.dalvavia.flircamera.model.TemperatureUnit;

public class VerificationFragment extends Fragment implements CalibrationEventListener {

    public CalibrationManager calibrationManager;
    private ConfigurationManager configurationManager;
    /**
     * Checked only by the click handlers; it does not change the buttons' enabled state, which
     * renderUI sets from the calibration mode.
     */
    private boolean buttonsEnabled = true;

    private TextView verification_read_high;
    private TextView verification_read_low;
    private TextView verification_expected_high;
    private TextView verification_expected_low;

    private Button verification_read_low_button;
    private Button verification_read_high_button;
    private View verification_ffc_done;

    private int red;
    private int green;
    private ImageView verification_low_done;
    private ImageView verification_high_done;

    /**
     * The button shown as pressed while its reading runs, kept so that onAcquired or onAborted can
     * restore its normal background.
     */
    private Button selectedButton;
    private View view;

    public void onVerificationReadLowTemp() {
        calibrationManager.readLowTemp();
        selectedButton = verification_read_low_button;
        verification_read_low_button.setBackgroundResource(R.drawable.flat_button_pressed);
    }

    public void onVerificationReadHighTemp() {
        calibrationManager.readHighTemp();
        selectedButton = verification_read_high_button;
        verification_read_high_button.setBackgroundResource(R.drawable.flat_button_pressed);
    }

    public void onVerificationPerformFfc() {
        calibrationManager.performFFC();
        // The done marker appears as soon as performFFC returns; no listener callback is awaited
        // for it.
        verification_ffc_done.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored before renderUI runs, because renderUI returns early while view is null.
        view = inflater.inflate(R.layout.verification_fragment, container, false);

        verification_read_high = view.findViewById(R.id.verification_read_high);
        verification_read_low = view.findViewById(R.id.verification_read_low);
        verification_expected_high = view.findViewById(R.id.verification_expected_high);
        verification_expected_low = view.findViewById(R.id.verification_expected_low);

        // The view is not attached yet (attachToRoot is false), so getRootView returns the view
        // itself and these lookups search only its own views.
        verification_low_done = view.getRootView().findViewById(R.id.verification_low_done);
        verification_high_done = view.getRootView().findViewById(R.id.verification_high_done);
        verification_ffc_done = view.getRootView().findViewById(R.id.verification_ffc_done);

        // Colours are resolved once here and reused by setDoneColor on every render.
        red = getResources().getColor(R.color.red);
        green = getResources().getColor(R.color.green);

        verification_read_low_button = view.findViewById(R.id.verification_read_low_button);
        verification_read_low_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonsEnabled)
                    onVerificationReadLowTemp();
            }
        });

        verification_read_high_button = view.findViewById(R.id.verification_read_high_button);
        verification_read_high_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonsEnabled)
                    onVerificationReadHighTemp();
            }
        });

        view.findViewById(R.id.verification_perform_ffc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonsEnabled)
                    onVerificationPerformFfc();
            }
        });

        renderUI();
        return view;
    }

    private void setDoneColor(ImageView imageView, double read_temp, double reference_temp) {
        // Both values are already in the selected unit, so the tolerance is one degree of that
        // unit. For example, reading 0.8 against 0.0 differs by 0.8 and shows green, 1.5 shows
        // red, and a difference of exactly 1 is still green.
        if (Math.abs(read_temp - reference_temp) > Platform.VERIFICATION_TOLERANCE) {
            imageView.setColorFilter(red);
        } else {
            imageView.setColorFilter(green);
        }
    }

    private void hide(View... views) {
        // INVISIBLE keeps each view's layout space, so the rows do not shift when readings appear
        // or vanish.
        for (final View o : views)
            o.setVisibility(View.INVISIBLE);
    }

    private void show(View... views) {
        for (final View o : views)
            o.setVisibility(View.VISIBLE);
    }

    private void setTempAsText(TextView temp_view, double temp) {
        // Concatenation appends the unit string to the double's default text, e.g. 70.0 followed
        // by the unit.
        temp_view.setText(temp + TemperatureUnit.getAsString(configurationManager.getSelectedUnit()));
    }

    public void renderUI() {


        if (view == null)
            return;

        // The header and both readings follow the manager's current gain mode, so after a gain
        // switch the next render shows that mode's readings.
        if (calibrationManager.getGainMode() == FlirNative.GainRef.LOW_GAIN) {
            ((TextView) view.findViewById(R.id.verification_header)).setText("LOW GAIN");
        } else {
            ((TextView) view.findViewById(R.id.verification_header)).setText("HIGH GAIN");
        }

        if (calibrationManager.hasReadHighTemp(calibrationManager.getGainMode())) {
            double read_temp = TemperatureUnit.fromKelvin(calibrationManager.getReadHigh(), configurationManager.getSelectedUnit(), 2);
            // The high reference is 343.15 K, or 70 °C, converted to the selected unit the same
            // way as the reading so that both compare in one unit.
            double reference_temp = TemperatureUnit.fromKelvin(Calibration.HIGH_REF, configurationManager.getSelectedUnit(), 2);
            setTempAsText(verification_read_high, read_temp);
            setTempAsText(verification_expected_high, reference_temp);
            show(verification_read_high, verification_expected_high, verification_high_done);
            setDoneColor(verification_high_done, read_temp, reference_temp);
        } else {
            hide(verification_read_high, verification_expected_high, verification_high_done);
        }

        if (calibrationManager.hasReadLowTemp(calibrationManager.getGainMode())) {
            double read_temp = TemperatureUnit.fromKelvin(calibrationManager.getReadLow(), configurationManager.getSelectedUnit(), 2);
            // The low reference is 273.15 K, or 0 °C, converted like the reading.
            double reference_temp = TemperatureUnit.fromKelvin(Calibration.LOW_REF, configurationManager.getSelectedUnit(), 2);
            setTempAsText(verification_read_low, read_temp);
            setTempAsText(verification_expected_low, reference_temp);
            show(verification_read_low, verification_expected_low, verification_low_done);
            setDoneColor(verification_low_done, read_temp, reference_temp);

        } else {
            hide(verification_read_low, verification_expected_low, verification_low_done);
        }

        // only allow if no reading taking place
        if (view != null) {
            // Both read buttons are disabled while the manager is in calibration mode, so a second
            // reading cannot start while one is in progress.
            verification_read_low_button.setEnabled(!calibrationManager.isInCalibrationMode());
            verification_read_high_button.setEnabled(!calibrationManager.isInCalibrationMode());
        }
    }

    @Override
    public void onAcquired(FlirNative.GainRef ref, CalibrationManager.CalibrationSteps step) {
        // ref and step are ignored; any finished acquisition releases the pressed button and
        // redraws every reading.
        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.flat_button);
            selectedButton = null;
        }
        renderUI();
    }

    @Override
    public void onAcquiring(FlirNative.GainRef ref, CalibrationManager.CalibrationSteps step) {

    }

    @Override
    public void onAborted() {
        // Releases the pressed button without redrawing, so the readings already shown stay as
        // they were.
        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.flat_button);
            selectedButton = null;
        }
    }

    @Override
    public void onCalibrated(FlirNative.GainRef ref) {

    }

    public void setCalibrationManager(CalibrationManager calibrationManager) {
        this.calibrationManager = calibrationManager;
        // Registering for Verification events is what makes the manager call onAcquired and
        // onAborted on this fragment.
        this.calibrationManager.addListener(CalibrationManager.ListenerType.Verification, this);
    }

    public void setConfigurationManager(ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void buttonsEnabled(boolean enabled) {
        this.buttonsEnabled = enabled;
    }
}
