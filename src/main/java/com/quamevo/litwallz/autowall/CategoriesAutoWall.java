/*
 * Points the Slideshow wallpaper at the CATEGORIES subfolder of LitWallz on external storage;
 * listing, ordering, scaling and timing all come from Slideshow.
 */
package com.quamevo.litwallz.autowall;

import android.os.Environment;

import java.io.File;

/** Live wallpaper cycling the images of the category AutoWall downloaded into CATEGORIES. */
public class CategoriesAutoWall extends Slideshow {

    @Override
    File getFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/LitWallz/CATEGORIES");
    }
}
