/*
 * Read-only user entry from the API with an id, name, display label, image and thumbnail; any
 * field that is not filled keeps its Java default.
 */
package com.quamevo.litwallz.model;

/**
 * A user as the API lists them (followed users, found users): label is the name shown.
 */
public class Collection {
    private int id;
    private String name;
    private String label;
    private String image;
    private String thumbnail;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getImage() {
        return image;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
