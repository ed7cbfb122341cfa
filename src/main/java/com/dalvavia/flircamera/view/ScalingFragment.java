/*
 * Shows the manual scaling settings: a checkbox and editable minimum and maximum temperatures, all
 * seeded from public fields that the owner sets before the view exists. onCreateView fills the
 * widgets once. onStart fills the temperature fields again and appends the current unit to each
 * header, so field changes made while the fragment was stopped show when it returns. The fragment
 * only writes these widgets and never reads edited text back into its fields.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.TemperatureUnit;

public class ScalingFragment extends Fragment {
    private EditText manualScalingMinTempEditText;
    private EditText manualScalingMaxTempEditText;

    /**
     * Unit shown in brackets after each header label; it is read only in onStart, so it must be
     * set before the fragment starts.
     */
    public TemperatureUnit.Units unit;

    public float manualScalingMinTemperature;
    public float manualScalingMaxTemperature;
    public boolean manualScalingEnabled;

    public TextView manualScalingMinTemperatureHeader;
    public TextView manualScalingMaxTemperatureHeader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.scaling_fragment, container, false);
        ((CheckBox)root.findViewById(R.id.enableManualScaling)).setChecked(manualScalingEnabled);
        manualScalingMinTemperatureHeader = root.findViewById(R.id.manualScalingMinTemperatureHeader);
        manualScalingMinTempEditText = root.findViewById(R.id.manual_scaling_min_temperature_value);
        // Float.toString always gives at least one decimal place, e.g. "20.5" for 20.5f and "20.0"
        // for 20f.
        manualScalingMinTempEditText.setText(Float.toString(manualScalingMinTemperature));

        manualScalingMaxTemperatureHeader = root.findViewById(R.id.manualScalingMaxTemperatureHeader);
        manualScalingMaxTempEditText = root.findViewById(R.id.manual_scaling_max_temperature_value);
        manualScalingMaxTempEditText.setText(Float.toString(manualScalingMaxTemperature));

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The edit fields stay null until onCreateView has run, so this skips the refresh when no
        // view exists yet; each header is assigned together with its field, so it is set here too.
        if (manualScalingMinTempEditText != null) {
            manualScalingMinTempEditText.setText(Float.toString(manualScalingMinTemperature));
            manualScalingMinTemperatureHeader.setText(String.format("%s (%s)", getString(R.string.manual_scaling_min_temperature), TemperatureUnit.getAsString(unit)));
        }

        if (manualScalingMaxTempEditText != null) {
            manualScalingMaxTempEditText.setText(Float.toString(manualScalingMaxTemperature));
            manualScalingMaxTemperatureHeader.setText(String.format("%s (%s)", getString(R.string.manual_scaling_max_temperature), TemperatureUnit.getAsString(unit)));
        }
    }
}
