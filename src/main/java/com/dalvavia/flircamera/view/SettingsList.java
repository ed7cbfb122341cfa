/*
 * Adapter for the settings list that draws each ListItem either as an underlined header or as an
 * option row, and highlights the option whose id equals selectedId. While drawing, it records each
 * item's list position by id in positions, and getPositionById reads that map back. A position is
 * therefore known only for rows that have already been drawn. Settings uses the id and position
 * lookups to move the highlight on click.
 */
package com.dalvavia.flircamera.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalvavia.flircamera.R;
import com.dalvavia.flircamera.model.ListItem;
import com.dalvavia.flircamera.model.SettingHeader;
import com.dalvavia.flircamera.model.SettingItem;

import java.util.ArrayList;

public class SettingsList extends ArrayAdapter<ListItem> {
    /**
     * Id of the highlighted option; -1 until the owner sets it, and no option row built by
     * Settings uses -1.
     */
    public int selectedId = -1;
    private SparseIntArray positions = new SparseIntArray();

    public SettingsList(Context context, ArrayList<ListItem> items) {
        super(context, R.layout.settings_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);
        if (item == null) {
            return null;
        } else if (item.getViewType() == ListItem.ListItemType.Header) {
            TextView box = inflate(convertView, parent, R.layout.settings_header, R.id.settings_header);
            SettingHeader header = ((SettingHeader) item);

            // All headers share the key -1, so only the position of the last header drawn is kept.
            positions.put(-1, position);

            SpannableString content = new SpannableString(header.text);
            // A span from 0 to the full length underlines the whole header text.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            box.setText(content);

            return box;
        } else if (item.getViewType() == ListItem.ListItemType.Option) {
            TextView item_view = inflate(convertView, parent, R.layout.settings_item, R.id.settings_item);
            SettingItem content = ((SettingItem) item);

            // The selected row gets the focused background and every other row the plain one, as
            // a recycled view may still carry the highlight of another row.
            if (selectedId == content.id) {
                item_view.getRootView().setBackgroundColor(item_view.getRootView().getResources().getColor(R.color.tab_focused));
            } else {
                item_view.getRootView().setBackgroundColor(item_view.getRootView().getResources().getColor(R.color.background));
            }

            positions.put(content.id, position);
            item_view.setText(content.text);
            return item_view;
        }

        return null;
    }

    public ListItem getItemById(int id) {
        // Linear scan that returns the first item with this id, or null when none matches.
        for (int x = 0, n = getCount(); x < n; x++) {
            if (getItem(x).getId() == id) {
                return getItem(x);
            }
        }

        return null;
    }

    public int getPositionById(int id) {
        // SparseIntArray.get returns 0 for a key never stored, so an id whose row has not been
        // drawn maps to position 0.
        return positions.get(id);
    }

    public int getIdByPosition(int position) {
        return getItem(position).getId();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T inflate(View convertView, ViewGroup parent, int layout_resource, int view_resource) {
        // Reuses the recycled view when it already contains view_resource, otherwise inflates
        // layout_resource; the cast to T is unchecked, so a wrong target type fails at the
        // caller's assignment.
        View row = convertView;
        if (null == row) {
            row = LayoutInflater.from(getContext()).inflate(layout_resource, parent, false);
        }

        View box = row.findViewById(view_resource);
        if (box == null) {
            // Recycled view has a different layout; inflate a fresh one
            row = LayoutInflater.from(getContext()).inflate(layout_resource, parent, false);
            box = row.findViewById(view_resource);
        }
        return (T) box;
    }
}
