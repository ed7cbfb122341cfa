/*
 * A settings page with one checkbox showing metadataEnabled. The caller must set the field before
 * the view is created, and the checkbox state is never written back to it here.
 */
package com.dalvavia.flircamera.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.dalvavia.flircamera.R;

public class MetadataFragment extends Fragment {
    public boolean metadataEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View root = inflater.inflate(R.layout.metadata_fragment, container, false);
        ((CheckBox)root.findViewById(R.id.enableMetadata)).setChecked(metadataEnabled);
        return root;
    }
}
