/*
 * Shows Celsius and Fahrenheit checkboxes and ticks the one that matches the unit field, which
 * must be set before the view is created; the choice is only displayed here and never read back.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.TemperatureUnit;

public class UnitFragment extends Fragment {
    public TemperatureUnit.Units unit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.unit_fragment, container, false);
        CheckBox setCelsius = root.findViewById(R.id.setCelsius);
        CheckBox setFahrenheit = root.findViewById(R.id.setFahrenheit);
        // Each box is set on its own, so a null unit leaves both unticked.
        setCelsius.setChecked(unit == TemperatureUnit.Units.Celsius);
        setFahrenheit.setChecked(unit == TemperatureUnit.Units.Fahrenheit);
        return root;
    }
}
