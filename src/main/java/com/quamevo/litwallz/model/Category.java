/*
 * Mutable row model: id, title and image describe the category, layout picks the row kind and
 * selected holds the picker state. Every field has a setter, so the app can build the non-API rows
 * itself.
 */
package com.quamevo.litwallz.model;

/**
 * A category of the API, and also a row of the categories list: layout 1 is a category card
 * (what the API sends), 2 the colours row and 3 the packs row. selected is the choice state of the
 * category pickers.
 */
public class Category {
    private int id;
    private String title;
    private String image;
    /**
     * Defaults to 1, so an object filled only from API data renders as a category card.
     */
    private int layout = 1;
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
