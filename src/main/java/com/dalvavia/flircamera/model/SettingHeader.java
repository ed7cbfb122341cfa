/*
 * Header row in a settings list, shown as text.
 */
package com.dalvavia.flircamera.model;

public class SettingHeader implements ListItem {

    public CharSequence text;

    public SettingHeader(CharSequence header){
        text = header;
    }

    @Override
    public ListItemType getViewType() {
        return ListItemType.Header;
    }

    /**
     * Headers have no option behind them, so -1 is used as their id.
     */
    @Override
    public int getId() {
        return -1;
    }
}
