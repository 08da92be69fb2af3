/*
 * Colour tag model: title and code are read-only, while the app sets position and active to choose
 * the row view type and the picker state.
 */
package com.quamevo.litwallz.model;

/**
 * A colour tag: its title and colour code (e.g. "#FF0000"). position is the view type of the
 * colour rows (1 full tag, 2 mini tag); active is the choice state of the colour picker.
 */
public class Promo {
    private int id;
    private String title;
    private String code;
    /**
     * Defaults to 1, the full tag view.
     */
    private int position = 1;
    private boolean active;

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
