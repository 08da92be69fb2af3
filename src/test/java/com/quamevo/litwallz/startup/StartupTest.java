/*
 * Starts SplashActivity the ways the app is entered (from the launcher, with no intent, and from
 * notification extras) and checks what it sets up before moving on. The static `server` helper
 * reaches the host on port 8765 directly. Its PUT changes what later GETs return, so tests that
 * change /config or /db/wallof.json read the served copy first and write it back in finally.
 * `next` returns the intent splash starts, or fails the wait if it starts none.
 */
package com.quamevo.litwallz.startup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.quamevo.litwallz.App;
import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ads.AdProvider;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.ui.activities.CategoryActivity;
import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.SplashActivity;
import com.quamevo.litwallz.ui.activities.VideoActivity;
import com.quamevo.litwallz.ui.activities.WallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** The start: SplashActivity's ad config, version check, wall of the day and notification routing. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The Robolectric application cast to App, used for intents, package info and preferences.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Host.start();
    }

    /** A request to the server stand-in: its answer, null unless 200. PUT is its hook to set data. */
    public static byte[] server(String method, String path, String json) throws Exception {
        // A plain HttpURLConnection, independent of the app's Retrofit client, so the helper works
        // whatever base URL the app uses.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765" + path).openConnection();
        connection.setRequestMethod(method);
        // A body is written only when json is given, so GET requests send none.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(UTF_8));
            }
        }
        // Any other status, a 202 included, reads as null to the caller.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private SplashActivity splash(Intent launch) {
        // A null launch intent opens splash as if started without extras.
        return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
    }

    private Intent next(SplashActivity splash) throws Exception {
        return Host.waitFor(() -> shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void launchLoadsTheAdConfigCreatesTheProvidersAdsAndOpensMain() throws Exception {
        // Launches through the package manager's launcher intent for the app.
        Intent next = next(splash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default is true, so this passes only when "fromNotification" is present and false.
        assertFalse(next.getBooleanExtra("fromNotification", true));
        assertTrue(App.getSettings().isAdmobEnabled());
        assertEquals(AdProvider.ADMOB, App.adProvider);
        // The AdMob ads are created but not yet loaded, and no Facebook ad exists.
        assertFalse(App.interstitialAd.isLoaded());
        assertFalse(App.rewardedAd.isLoaded());
        assertNull(App.facebookInterstitialAd);
        // The version check keeps the server's supported list as a comma-joined string.
        assertEquals("1,2", App.version);
        assertEquals("FALSE", new AppPreferences(app).getStatus("SUBSCRIBED"));
    }

    @Test
    public void configChoosesTheProviderAndAFailedFetchFallsBackToTheLastGoodCopy() throws Exception {
        // The served config is saved so finally can put it back.
        String served = new String(server("GET", "/config", null), UTF_8);
        try {
            // With facebookEnabled, the provider becomes FACEBOOK and no AdMob interstitial is
            // created.
            server("PUT", "/config", "{\"facebookEnabled\":true,\"facebookScreenChangeMax\":7,\"facebookApplyClickMax\":2}");
            next(splash(null));
            assertEquals(AdProvider.FACEBOOK, App.adProvider);
            assertNotNull(App.facebookInterstitialAd);
            assertNull(App.interstitialAd);

            // Storing "null" makes GET /config fail. The App statics are then cleared, so only the
            // fallback can set them again.
            server("PUT", "/config", "null");
            assertNull(server("GET", "/config", null));
            App.adProvider = AdProvider.NULL;
            App.facebookInterstitialAd = null;
            App.setSettings(null);
            App.screenChangeMax = 10;
            assertEquals(MainActivity.class.getName(), next(splash(null)).getComponent().getClassName());
            assertEquals(AdProvider.FACEBOOK, App.adProvider);
            assertNotNull(App.facebookInterstitialAd);
            // 7 and 2 can only come from the config stored by the earlier run, proving the last
            // good copy was used.
            assertEquals(7, App.screenChangeMax);
            assertEquals(2, App.applyClickMax);
        } finally {
            server("PUT", "/config", served);
        }
    }

    /**
     * Installed versionCode 3, which the server does not support: it answers 202 with its message
     * and the supported list. The `|| true` of the check sends every successful answer, the 202
     * one too, through the list, so the update dialog shows and the 202 message dialog never does.
     */
    @Test
    public void unsupportedVersionShowsTheUpdateDialogWhoseButtonOpensTheStore() throws Exception {
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Both the int and long version codes are set, so either read sees 3.
        installed.versionCode = 3;
        installed.setLongVersionCode(3);
        SplashActivity splash = splash(null);
        Dialog dialog = Host.waitFor(ShadowDialog::getLatestDialog);
        assertTrue(dialog.isShowing());
        // The update dialog is a plain Dialog with its own layout, not an AlertDialog.
        assertFalse(dialog instanceof AlertDialog);
        assertEquals("1,2", App.version);
        // While the dialog shows, splash starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        dialog.findViewById(R.id.btnUpdate).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the package id.
        assertEquals("market://details?id=com.quamevo.litwallz", store.getDataString());
    }

    @Test
    public void wallOfTheDayIsDownloadedIntoTheWallOfFolderAtStart() throws Exception {
        SplashActivity splash = splash(null);
        File file = new File(Environment.getExternalStorageDirectory(), "LitWallz/WallOf/wallof.jpg");
        // wallof.json holds a quoted URL. The quotes are stripped and its path is fetched through
        // the same helper.
        byte[] image = server("GET", new URL(new String(server("GET", "/db/wallof.json", null), UTF_8)
                .replace("\"", "")).getPath(), null);
        // The wait returns null until the file reaches the expected length, then its bytes are
        // compared.
        assertArrayEquals(image, Host.waitFor(() -> file.length() == image.length ? Files.readAllBytes(file.toPath()) : null));
        // Waits for splash to start its next activity before the test ends.
        next(splash);
    }

    @Test
    public void withoutAWallOfTheDayTheToastSaysSo() throws Exception {
        String served = new String(server("GET", "/db/wallof.json", null), UTF_8);
        try {
            // Storing "null" leaves no wall of the day, so splash shows the toast and writes no
            // file.
            server("PUT", "/db/wallof.json", "null");
            SplashActivity splash = splash(null);
            assertEquals("No Wallpaper available currently", Host.waitFor(ShadowToast::getTextOfLatestToast));
            next(splash);
            assertFalse(new File(Environment.getExternalStorageDirectory(), "LitWallz/WallOf/wallof.jpg").exists());
        } finally {
            server("PUT", "/db/wallof.json", served);
        }
    }

    private Intent notification(String type, String kind) {
        // Notification extras: type, kind, id 5, title, premium and preview URL, all passed on to
        // the opened screen.
        return new Intent(app, SplashActivity.class).putExtra("notificationtype", type).putExtra("kind", kind)
                .putExtra("id", 5).putExtra("title", "Meadow Loop").putExtra("premium", true)
                .putExtra("image", "http://localhost:8765/media/previews/w5.jpg");
    }

    @Test
    public void notificationOpensItsVideoWallpaperOrCategoryWithTheExtras() throws Exception {
        // "wallpaper" routes by kind to VideoActivity or WallActivity; "category" goes to
        // CategoryActivity.
        Intent video = next(splash(notification("wallpaper", "video")));
        Intent image = next(splash(notification("wallpaper", "image")));
        Intent category = next(splash(notification("category", null)));
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(WallActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
        for (Intent opened : new Intent[] {video, image, category}) {
            assertEquals(5, opened.getIntExtra("id", 0));
            assertEquals("Meadow Loop", opened.getStringExtra("title"));
            assertEquals("http://localhost:8765/media/previews/w5.jpg", opened.getStringExtra("image"));
        }
        assertEquals("video", video.getStringExtra("kind"));
        assertTrue(image.getBooleanExtra("premium", false));
        // The two routes mark the opened screen differently: the wallpaper route sets "from" to
        // "from", the category route to "notification".
        assertEquals("from", image.getStringExtra("from"));
        assertEquals("notification", category.getStringExtra("from"));
    }
}
