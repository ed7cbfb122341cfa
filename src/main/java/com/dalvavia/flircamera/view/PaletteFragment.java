/*
 * A settings page that lists palettes as radio buttons and checks the button for
 * selectedPaletteType when its view is built.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.PaletteType;

public class PaletteFragment extends Fragment {
	public PaletteType selectedPaletteType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.palette_fragment, container, false);
        RadioGroup paletteRadioGroup = root.findViewById(R.id.settingsPopupRadioGroup);
        ((RadioButton)paletteRadioGroup.getChildAt(selectedPaletteType.ordinal())).setChecked(true);
        return root;
    }
}
