/*
 * Shows the auto wallpaper preference screen built from autowall_settings and turns the stored
 * interval into milliseconds for the slideshow wallpapers, which read it each time they schedule a
 * change.
 */
package com.quamevo.litwallz.autowall;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.quamevo.litwallz.R;

/** The auto wallpaper settings: how often the live wallpapers move on to their next image. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.autowall_settings);
    }

    /** The chosen change interval in milliseconds; the setting holds minutes. */
    static long getInterval(Context context) {
        // The setting is stored as text and must parse as a whole number of minutes, else
        // Long.parseLong throws; e.g. "15" gives 15 × 60000 = 900000 ms.
        return Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString(
                "interval", context.getString(R.string.autowall_interval_default))) * DateUtils.MINUTE_IN_MILLIS;
    }
}
