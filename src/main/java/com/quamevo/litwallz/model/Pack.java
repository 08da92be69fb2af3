/*
 * Pack model with a read-only id, title, cover and thumbnail list; only layout can be changed,
 * which is how the packs row marks its leading entry.
 */
package com.quamevo.litwallz.model;

import java.util.List;

/**
 * A pack of wallpapers: its cover image and the thumbnails of some of its wallpapers. layout 1 is
 * a pack (what the API sends); the packs row puts a layout 2 entry ahead of them.
 */
public class Pack {
    private int id;
    private String title;
    private String image;
    private List<String> images;
    /**
     * Defaults to 1, so every pack from the API renders as a pack.
     */
    private int layout = 1;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public List<String> getImages() {
        return images;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }
}
