/*
 * Holds one item's title and selected flag; HomePresenterImpl creates one per path.
 */
package com.galriro.hover.newui.model;

public class SelectableItem {
    private String title;
    private boolean selected;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
