/*
 * Contract for rows of a settings list, which tell header rows from option rows and supply an id.
 */
package com.dalvavia.flircamera.model;

public interface ListItem {

    public enum ListItemType {
        Option,
        Header
    }

    ListItemType getViewType();

    int getId();
}
