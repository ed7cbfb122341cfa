/*
 * Drives the settings side panel of MainActivity. It fills the activity's settings list with one
 * row per Items value, keeps the selected row highlighted, and forwards each selection to a show
 * method on the activity. The constructor needs the activity's layout already in place, because it
 * looks up the panel halves and the list by id. hide and show slide the two halves out and back,
 * and show re-applies the remembered selection.
 */
package com.dalvavia.flircamera.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.ListItem;
import com.dalvavia.flircamera.model.SettingHeader;
import com.dalvavia.flircamera.model.SettingItem;

import java.util.ArrayList;

public class Settings extends Activity {
    /**
     * Each constant's ordinal doubles as its row id, so reordering the constants changes the ids
     * that setActiveById compares against.
     */
    public enum Items {
        PALETTE,
        SHOW_HIDE_CROSS,
        SHOW_HIDE_METADATA,
        PARAMETERS,
        UNIT,
        SCALING
    }

    private View left;
    private View right;
    private MainActivity activity;
    private ListView list;
    private SettingsList adapter;

    public Settings() {}

    public Settings(final MainActivity parent) {
        this.activity = parent;
        left = parent.findViewById(R.id.settings_left);
        right = parent.findViewById(R.id.settings_right);
        Resources r = this.activity.getResources();
        ArrayList<ListItem> items = new ArrayList<ListItem>();

        items.add(new SettingItem(Items.PALETTE.ordinal(), r.getText(R.string.palette)));
        items.add(new SettingItem(Items.SHOW_HIDE_CROSS.ordinal(), r.getText(R.string.showHideCross)));
        items.add(new SettingItem(Items.SHOW_HIDE_METADATA.ordinal(), r.getText(R.string.showHideMetadata)));

        items.add(new SettingItem(Items.PARAMETERS.ordinal(), r.getText(R.string.parameters)));
        items.add(new SettingItem(Items.UNIT.ordinal(), r.getText(R.string.unit)));
        items.add(new SettingItem(Items.SCALING.ordinal(), r.getText(R.string.scaling)));

        adapter = new SettingsList(this.activity.getBaseContext(), items);
        // Palette is preselected and shown at once, so the highlighted row and the visible content
        // agree from the start.
        adapter.selectedId = Items.PALETTE.ordinal();
        this.activity.showPalette();

        list = this.activity.findViewById(R.id.settings_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                int id = adapter.getIdByPosition(position);

                // Ignore header clicks
                if (id == -1)
                    return;

                ListItem item = adapter.getItemById(id);

                // Header clicked
                if (item == null || item instanceof SettingHeader)
                    return;

                // New item selected
                if (adapter.selectedId != item.getId()) {
                    adapter.selectedId = item.getId();
                    // Every row on screen is reset to the plain background first; then the chosen
                    // row is found by its id and highlighted, so exactly one row looks focused.
                    // Child views hold only the rows on screen, from the first visible position.
                    for (int x = 0; x < adapterView.getChildCount(); x++) {
                        adapterView.getChildAt(x).setBackgroundResource(R.color.background);
                    }

                    View selectedRow = adapterView.getChildAt(adapter.getPositionById(item.getId()) - adapterView.getFirstVisiblePosition());
                    selectedRow.setBackgroundResource(R.color.tab_focused);

                    setActiveById(item.getId(), parent);
                }
            }
        });
    }

    /**
     * Maps a row id back to its Items constant and calls the matching MainActivity method; an id
     * with no matching constant does nothing.
     */
    private void setActiveById(int id, final MainActivity parent) {
        if (id == Items.PALETTE.ordinal()) {
            parent.showPalette();
        } else if (id == Items.SHOW_HIDE_CROSS.ordinal()) {
            parent.showHideCrossHair();
        } else if (id == Items.SHOW_HIDE_METADATA.ordinal()) {
            parent.showHideMetadata();
        } else if (id == Items.PARAMETERS.ordinal()) {
            parent.showParameters();
        } else if (id == Items.UNIT.ordinal()) {
            parent.showUnits();
        } else if (id == Items.SCALING.ordinal()) {
            parent.showScaling();
        }
    }

    public void hide() {
        // Negative X moves the left half out to the left and positive X moves the right half out
        // to the right; translation does not change the layout space either view takes.
        left.animate().translationX(-300);
        right.animate().translationX(350);
    }

    public void show() {
        // Re-running the selected item's action makes the content pane match the highlighted row
        // each time the panel opens.
        setActiveById(adapter.selectedId, this.activity);
        list.setVisibility(View.VISIBLE);
        left.animate().translationX(0);
        right.animate().translationX(0);
    }

    public void gone() {
        // Only the list leaves the layout; the two halves keep whatever translation hide or show
        // last gave them.
        list.setVisibility(View.GONE);
    }
}
