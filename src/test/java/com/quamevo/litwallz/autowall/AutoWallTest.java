package com.quamevo.litwallz.autowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.LinearLayout;

import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoWallTest {
    private final File folder = new File(Environment.getExternalStorageDirectory(), "LitWallz");

    private static File image(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    private static File shownAfter(Slideshow.SlideshowEngine engine, int minutes) {
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        return engine.shown;
    }

    @Test
    public void galleryBecomesASlideshowChangingAtTheConfiguredInterval() throws Exception {
        File first = image(folder, "a.jpg");
        File second = image(folder, "b.png");
        image(folder, "notes.txt");
        Host.start();
        AutoWall autoWall = Robolectric.setupActivity(AutoWall.class);
        assertEquals(2, ((LinearLayout) autoWall.findViewById(R.id.mygallery)).getChildCount());

        autoWall.findViewById(R.id.btnConfigure).performClick();
        Intent settings = shadowOf(autoWall).getNextStartedActivity();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) settingsActivity.findPreference("interval")).setValue("5");

        autoWall.findViewById(R.id.btnSetWallpaper).performClick();
        Intent picker = shadowOf(autoWall).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(Slideshow.class.getName(), wallpaper.getClassName());

        Slideshow.SlideshowEngine engine = (Slideshow.SlideshowEngine) Robolectric.setupService(Slideshow.class).onCreateEngine();
        engine.onVisibilityChanged(true);
        assertEquals(first, engine.shown);
        assertEquals(first, shownAfter(engine, 4));
        assertEquals(second, shownAfter(engine, 1));
        assertEquals(first, shownAfter(engine, 5));
        engine.onVisibilityChanged(false);
        assertEquals(first, shownAfter(engine, 10));
    }

    @Test
    public void eachLiveWallpaperShowsOnlyItsOwnFolder() throws Exception {
        File wallOfDay = image(new File(folder, "WallOf"), "WallOF.jpg");
        File category = image(new File(folder, "CATEGORIES"), "c.jpeg");
        Slideshow.SlideshowEngine slideshow = (Slideshow.SlideshowEngine) Robolectric.setupService(Slideshow.class).onCreateEngine();
        Slideshow.SlideshowEngine wallBy = (Slideshow.SlideshowEngine) Robolectric.setupService(WallBy.class).onCreateEngine();
        Slideshow.SlideshowEngine categories = (Slideshow.SlideshowEngine) Robolectric.setupService(CategoriesAutoWall.class).onCreateEngine();
        slideshow.onVisibilityChanged(true);
        wallBy.onVisibilityChanged(true);
        categories.onVisibilityChanged(true);
        assertNull(slideshow.shown);
        assertEquals(wallOfDay, wallBy.shown);
        assertEquals(category, shownAfter(categories, 15));
    }
}
