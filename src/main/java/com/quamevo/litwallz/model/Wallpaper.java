/*
 * Mutable model of one wallpaper and of every special row in the wallpaper grids. API data fills
 * the descriptive fields, the counters and the image strings. The app builds the other rows by
 * setting displayMode. Favorites are copies made through the setters. Every field except trusted
 * has a setter, so such a copy can carry every value except trusted, which stays false.
 */
package com.quamevo.litwallz.model;

/**
 * A wallpaper of the API, and also a row of the grids: displayMode 1 (or unset) is a wallpaper,
 * 2 the slides row, 3 the followed-users row, 4 an ad row, 5 the categories row, 6 the tags row
 * and 7 the found-users row. Favorites are kept as copies of this class.
 */
public class Wallpaper {
    /**
     * Boxed, so it is null when unset; == between two Integer ids compares the objects, not their
     * values.
     */
    private Integer id;
    private String title;
    private String description;
    private String color;
    private String tags;
    private String kind;
    private boolean premium;
    private boolean review;
    private boolean comment;
    private String size;
    private String resolution;
    private String created;
    /**
     * The counters sets, shares, views and downloads read 0 when nothing fills them.
     */
    private int sets;
    private int shares;
    private int views;
    private int downloads;
    private String type;
    private String extension;
    private int userid;
    private String username;
    private String userimage;
    /**
     * Has only a getter, so it reads false unless the field is filled directly.
     */
    private boolean trusted;
    private int comments;
    private String original;
    private String thumbnail;
    private String image;
    /**
     * Null until setDisplayMode is called; that setter boxes an int, so after any call the field
     * is never null again.
     */
    private Integer displayMode;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isReview() {
        return review;
    }

    public void setReview(boolean review) {
        this.review = review;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getSets() {
        return sets;
    }

    public void setSets(int sets) {
        this.sets = sets;
    }

    public int getShares() {
        return shares;
    }

    public void setShares(int shares) {
        this.shares = shares;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserimage() {
        return userimage;
    }

    public void setUserimage(String userimage) {
        this.userimage = userimage;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /** 1 when unset: what the API sends is a wallpaper. */
    public int getDisplayMode() {
        // E.g. a row built with setDisplayMode(4) returns 4, while a wallpaper from the API with
        // no mode returns 1.
        return displayMode == null ? 1 : displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }
}
