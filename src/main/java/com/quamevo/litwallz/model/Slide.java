/*
 * Read-only banner model; getCategory returns the Category object, which is null when the answer
 * has none.
 */
package com.quamevo.litwallz.model;

/**
 * A banner of the home slides row; category is the category it opens.
 */
public class Slide {
    private int id;
    private String title;
    private String image;
    private Category category;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public Category getCategory() {
        return category;
    }
}
