/*
 * Read-only holder of the home answer's four lists; a list that is not filled is null.
 */
package com.quamevo.litwallz.model;

import java.util.List;

/**
 * The home screen in one answer: the categories, the slides, the packs and the first page of the
 * newest wallpapers.
 */
public class HomeContent {
    private List<Category> categories;
    private List<Slide> slides;
    private List<Wallpaper> wallpapers;
    private List<Pack> packs;

    public List<Category> getCategories() {
        return categories;
    }

    public List<Slide> getSlides() {
        return slides;
    }

    public List<Wallpaper> getWallpapers() {
        return wallpapers;
    }

    public List<Pack> getPacks() {
        return packs;
    }
}
