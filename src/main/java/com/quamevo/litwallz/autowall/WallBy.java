/*
 * Runs the Slideshow wallpaper on the WallOf subfolder; with one file there, index modulo 1 always
 * picks that file.
 */
package com.quamevo.litwallz.autowall;

import android.os.Environment;

import java.io.File;

/** Live wallpaper showing the wall of the day, the one file AutoWall downloads into WallOf. */
public class WallBy extends Slideshow {

    @Override
    File getFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/LitWallz/WallOf");
    }
}
