/*
 * Option row in a settings list, shown as text and identified by its id.
 */
package com.dalvavia.flircamera.model;

public class SettingItem implements ListItem {

    public int id;
    public CharSequence text;

    public SettingItem(int id, CharSequence text) {
        this.id = id;
        this.text = text;
    }

    @Override
    public ListItemType getViewType() {
        return ListItemType.Option;
    }

    @Override
    public int getId() {
        return id;
    }
}
