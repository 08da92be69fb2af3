/*
 * Wraps one private SharedPreferences file named litwallz with reads that never return null for a
 * missing string key and writes that are applied asynchronously.
 */
package com.quamevo.litwallz.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and status flags. A missing string reads as "", so callers can compare it
 * with equals or switch on it; a missing int reads as 0.
 */
public class AppPreferences {
    private static final String NAME = "litwallz";
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * getString is this same read under another name, as putString is for setString.
     */
    public String getStatus(String key) {
        return preferences.getString(key, "");
    }

    public String getString(String key) {
        return getStatus(key);
    }

    public void setString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // the call already sees the value.
        preferences.edit().putString(key, value).apply();
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    /** "on", "off", or anything else for the system default. */
    public String getNightMode() {
        return getStatus("NIGHT_MODE");
    }
}
