/*
 * Inflates the cross-hair settings layout and sets its checkbox from crossHairEnabled when the
 * view is created; no listener is attached, so ticking the checkbox does not change the field.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalvavia.flircamera.R;

public class CrossHairFragment extends Fragment {

    public boolean crossHairEnabled = false;

    public CrossHairFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.crosshair_fragment, container, false);

        CheckBox checkBox = v.findViewById(R.id.enableCrossHair);
        // Reflects the field only at view creation; later changes to crossHairEnabled show after
        // the view is recreated.
        checkBox.setChecked(crossHairEnabled);

        return v;
    }
}
