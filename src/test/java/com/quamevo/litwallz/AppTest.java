/*
 * Runs App's start-up against Robolectric's application and checks what it sets up: the App
 * singleton, the Hawk store, the default purchase items and the night mode. Each test changes
 * state and then calls onCreate again by hand, so the effect of a single call can be seen.
 */
package com.quamevo.litwallz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import com.orhanobut.hawk.Hawk;
import com.quamevo.litwallz.model.PurchaseItem;
import com.quamevo.litwallz.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void startInitialisesLibrariesAndResetsPurchaseItems() {
        assertSame(app, App.getInstance());
        assertTrue(Hawk.isBuilt());
        // Clearing products first shows that onCreate builds the list anew instead of keeping an
        // earlier one.
        App.products = null;
        app.onCreate();
        assertEquals(PurchaseItem.defaultItems().size(), App.products.size());
        assertEquals(PurchaseItem.defaultItems().get(0).getId(), App.products.get(0).getId());
    }

    @Test
    public void nightModeSettingReachesAppCompat() {
        AppPreferences preferences = new AppPreferences(app);
        // The mode is reset to follow-system first, so the check after the unrecognised value can
        // show that such a value leaves the mode untouched.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        preferences.setString("NIGHT_MODE", "something else");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // In these checks, only the exact strings "on" and "off" switch the mode to yes and no.
        preferences.setString("NIGHT_MODE", "on");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        preferences.setString("NIGHT_MODE", "off");
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
