/*
 * Names the ad network in use; with NULL, WallpaperAdapter's ad rows stay empty.
 */
package com.quamevo.litwallz.ads;

public enum AdProvider {
    NULL, ADMOB, FACEBOOK
}
