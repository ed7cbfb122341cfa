/*
 * A settings page that shows emissivity and background temperature from public fields the caller
 * fills in before display, with the background temperature header labelled by the selected unit.
 * This class only displays the values and never reads them back from the EditTexts.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.TemperatureUnit;

public class ParametersFragment extends Fragment {
	public float emissivity;
	public TemperatureUnit.Units unit;
	public float backgroundTemperature;
	public TextView header;
	private EditText backgroundTempEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.parameters_fragment, container, false);
        EditText emissivityEditText = root.findViewById(R.id.emissivity_value);
        emissivityEditText.setText(Float.toString(emissivity));

        header = root.findViewById(R.id.backgroundTemperatureHeader);
        backgroundTempEditText = root.findViewById(R.id.background_temperature_value);
        backgroundTempEditText.setText(Float.toString(backgroundTemperature));

        return root;
    }

    @Override
    public void onStart() {
    	super.onStart();
    	if (backgroundTempEditText != null) {
            backgroundTempEditText.setText(Float.toString(backgroundTemperature));
            header.setText(String.format("%s (%s)", getString(R.string.background_temperature), TemperatureUnit.getAsString(unit)));
        }
    }
}
