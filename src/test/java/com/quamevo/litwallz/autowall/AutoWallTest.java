/*
 * Tests the AutoWall screen, where three mutually exclusive check boxes choose a wallpaper source,
 * and the live wallpaper services it hands over to. Images are written under external storage in
 * the LitWallz folder, with WallOf and CATEGORIES subfolders for the wall-of-the-day and category
 * downloads. Storage permissions are granted before each test. A hand-over is checked through the
 * live wallpaper change intent and the service class it names. Slideshow engines get a canvas
 * through reflection; the test then advances the main looper's clock and reads which file was
 * drawn last.
 */
package com.quamevo.litwallz.autowall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.quamevo.litwallz.Host;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.startup.StartupTest;
import com.quamevo.litwallz.ui.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AutoWallTest {
    /**
     * The top folder that the gallery lists and the Slideshow engine draws from; each test writes
     * the files it needs here before opening the screen.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "LitWallz");
    /**
     * As the tests below use them: checkBox chooses the wall of the day, checkBox2 a category and
     * checkBox3 the gallery slideshow.
     */
    private final int[] boxes = {R.id.checkBox, R.id.checkBox2, R.id.checkBox3};

    @Before
    public void storageGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File image(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes are enough, because the files only have to exist and have content; the
            // drawing description records a file path, not pixels.
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    private static AutoWall open() {
        return Robolectric.buildActivity(AutoWall.class).setup().get();
    }

    /**
     * Each checked box adds its id and one space, so a single checked box gives "id " and none
     * gives an empty string.
     */
    private String checked(AutoWall autoWall) {
        String ids = "";
        for (int id : boxes) {
            ids += ((CheckBox) autoWall.findViewById(id)).isChecked() ? id + " " : "";
        }
        return ids;
    }

    /**
     * Waits for the live wallpaper chooser intent, checks that AutoWall finishes itself after
     * starting it, and returns the service class the intent names.
     */
    private static String picked(AutoWall autoWall) throws Exception {
        Intent picker = Host.waitFor(() -> shadowOf(autoWall).getNextStartedActivity());
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertTrue(autoWall.isFinishing());
        return picker.<ComponentName>getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT).getClassName();
    }

    private static LinearLayout gallery(AutoWall autoWall) {
        return autoWall.findViewById(R.id.mygallery);
    }

    /** The engine's surface as the system hands it over once the wallpaper is attached. */
    private static Canvas screen(Slideshow.SlideshowEngine engine) {
        // A small 108 by 192 bitmap is enough, because only the description of what was drawn is
        // inspected.
        Canvas canvas = new Canvas(Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888));
        // Setting mDrawingAllowed and the surface shadow's canvas makes drawing land on this
        // canvas, as on an attached surface; becoming visible then starts the drawing schedule.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        ReflectionHelpers.setField(shadowOf(engine.getSurfaceHolder().getSurface()), "canvas", canvas);
        engine.onVisibilityChanged(true);
        return canvas;
    }

    private static String drawnAfter(Canvas screen, int minutes) {
        // Advances the looper clock by the given minutes and runs every callback due in that span;
        // 0 runs only what is already due.
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        String drawn = shadowOf(screen).getDescription();
        // lastIndexOf returns -1 when nothing has been drawn yet, and substring then throws.
        return drawn.substring(drawn.lastIndexOf("Bitmap for file:"));
    }

    @Test
    public void chosenSourceIsKeptForTheNextVisit() throws Exception {
        Host.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu entry starts AutoWall, and its recorded intent is used to build the screen
        // twice.
        shadowOf(main).clickMenuItem(R.id.action_autowall);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AutoWall autoWall = Robolectric.buildActivity(AutoWall.class, intent).setup().get();
        // On a first visit, the gallery box is the one checked.
        assertEquals(R.id.checkBox3 + " ", checked(autoWall));

        autoWall.findViewById(R.id.checkBox).performClick();
        assertEquals(R.id.checkBox + " ", checked(autoWall));
        assertEquals(View.VISIBLE, autoWall.findViewById(R.id.wallpaper_of_the_day).getVisibility());

        // A second instance reads the saved choice, so both the wall-of-the-day box and its
        // preview come back.
        AutoWall again = Robolectric.buildActivity(AutoWall.class, intent).setup().get();
        assertEquals(R.id.checkBox + " ", checked(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.wallpaper_of_the_day).getVisibility());
    }

    @Test
    public void eachBoxClearsTheOthersAndIsRestoredAlone() {
        // Covers all nine pairs: clicking another box moves the check, clicking the checked box
        // clears it, and a new instance restores exactly that state.
        for (int from : boxes) {
            for (int to : boxes) {
                AutoWall autoWall = open();
                if (!((CheckBox) autoWall.findViewById(from)).isChecked()) {
                    autoWall.findViewById(from).performClick();
                }
                autoWall.findViewById(to).performClick();
                // When from and to are the same box, the click unchecks it, so no box stays
                // checked.
                String expected = to == from ? "" : to + " ";
                assertEquals(from + ">" + to, expected, checked(autoWall));
                assertEquals(from + ">" + to, expected, checked(open()));
            }
        }
        AutoWall autoWall = open();
        // With no box checked, Set only shows a toast and starts nothing.
        autoWall.findViewById(R.id.btnSetWallpaper).performClick();
        assertEquals("Select Anyone Method !!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(autoWall).getNextStartedActivity());
    }

    @Test
    public void galleryThumbnailsShowDeleteAndSetTheSlideshow() throws Exception {
        File first = image(folder, "a.jpg");
        File second = image(folder, "b.png");
        AutoWall autoWall = open();
        // Two image files give two thumbnails; each gallery child is a LinearLayout with the
        // thumbnail at index 0.
        assertEquals(2, gallery(autoWall).getChildCount());
        View thumbnail = ((LinearLayout) gallery(autoWall).getChildAt(0)).getChildAt(0);
        thumbnail.performClick();
        // A tap toasts the file's path; the gallery order is not fixed, so either file may come
        // first.
        File tapped = new File(ShadowToast.getTextOfLatestToast());
        assertTrue(tapped.equals(first) || tapped.equals(second));

        // A long press shows a snackbar whose action deletes the file, finishes AutoWall and
        // starts it again, so the gallery is rebuilt.
        thumbnail.performLongClick();
        ShadowLooper.idleMainLooper();
        autoWall.findViewById(R.id.snackbar_action).performClick();
        assertFalse(tapped.exists());
        assertTrue(autoWall.isFinishing());
        Intent restart = shadowOf(autoWall).getNextStartedActivity();
        assertEquals(AutoWall.class.getName(), restart.getComponent().getClassName());

        AutoWall restarted = Robolectric.buildActivity(AutoWall.class, restart).setup().get();
        assertEquals(1, gallery(restarted).getChildCount());
        restarted.findViewById(R.id.btnSetWallpaper).performClick();
        // On this first visit the gallery box is the one checked, so Set hands over to the
        // Slideshow service.
        assertEquals(Slideshow.class.getName(), picked(restarted));
    }

    @Test
    public void galleryListsOnlyTheImagesOfTheTopFolder() throws Exception {
        // Before the folder exists, textView6 is shown; once the folder exists, even with only a
        // subfolder, it is gone and the gallery is empty.
        assertEquals(View.VISIBLE, open().findViewById(R.id.textView6).getVisibility());
        image(new File(folder, "WallOf"), "WallOF.jpg");
        AutoWall onlySubfolders = open();
        assertEquals(0, gallery(onlySubfolders).getChildCount());
        assertEquals(View.GONE, onlySubfolders.findViewById(R.id.textView6).getVisibility());
        // Seven files give only four thumbnails: some of these extensions are not listed, and the
        // WallOf subfolder never is.
        for (String name : new String[] {"a.jpeg", "b.png", "c.gif", "d.jpg", "e.JPG", "f.webp", "notes.txt"}) {
            image(folder, name);
        }
        assertEquals(4, gallery(open()).getChildCount());
    }

    @Test
    public void sampleSizeFollowsTheShorterSide() {
        AutoWall autoWall = Robolectric.buildActivity(AutoWall.class).get();
        // Each row holds width, height and the expected sample size for a 300 by 500 request;
        // portrait 1080 by 1920 gives 4, while the same image turned landscape gives 2.
        int[][] cases = {{1080, 1920, 4}, {1920, 1080, 2}, {300, 500, 1}, {200, 400, 1}, {1000, 100, 0}};
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(Arrays.toString(c), c[2], autoWall.calculateSampleSize(options, 300, 500));
        }
    }

    @Test
    public void wallOfTheDayIsDownloadedThenSetAsWallBy() throws Exception {
        Host.start();
        // A stale WallOF.png shows that the download replaces what is in WallOf with a fresh
        // WallOF.jpg.
        File old = image(new File(folder, "WallOf"), "WallOF.png");
        AutoWall autoWall = open();
        autoWall.findViewById(R.id.checkBox).performClick();
        ImageView shown = autoWall.findViewById(R.id.wallpaper_of_the_day);
        // The preview counts as loaded only once it holds a PicassoDrawable.
        Host.waitFor(() -> shown.getDrawable() != null
                && shown.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        autoWall.findViewById(R.id.btnSetWallpaper).performClick();
        // Set opens a ProgressDialog, which reaches 100 before the chooser names WallBy.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading Wall of the Day", shadowOf(progress).getMessage());
        assertEquals(WallBy.class.getName(), picked(autoWall));
        assertEquals(100, progress.getProgress());
        assertFalse(old.exists());
        assertTrue(new File(folder, "WallOf/WallOF.jpg").length() > 0);
    }

    @Test
    public void withoutAWallOfTheDaySetKeepsTheLastOneAndSaysSo() throws Exception {
        Host.start();
        File last = image(new File(folder, "WallOf"), "WallOF.jpg");
        // The served wall-of-the-day record is saved here and put back in finally, so later tests
        // find the server unchanged.
        String served = new String(StartupTest.server("GET", "/db/wallof.json", null), UTF_8);
        try {
            StartupTest.server("PUT", "/db/wallof.json", "null");
            // The server now answers null and the cached static wallOfDayUrl is cleared, so
            // AutoWall has no URL to fetch.
            ReflectionHelpers.setStaticField(AutoWall.class, "wallOfDayUrl", null);
            AutoWall autoWall = open();
            autoWall.findViewById(R.id.checkBox).performClick();
            // Clearing earlier toasts makes sure the latest toast comes from the tap on Set.
            ShadowToast.reset();
            autoWall.findViewById(R.id.btnSetWallpaper).performClick();
            assertEquals("No Wallpaper available currently", ShadowToast.getTextOfLatestToast());
            assertTrue(last.exists());
            assertNull(shadowOf(autoWall).getNextStartedActivity());
        } finally {
            StartupTest.server("PUT", "/db/wallof.json", served);
        }
    }

    @Test
    public void categoryIsDownloadedThenSetAsCategoriesAutoWall() throws Exception {
        Host.start();
        File categories = new File(folder, "CATEGORIES");
        File old = image(categories, "old.jpg");
        AutoWall autoWall = open();
        autoWall.findViewById(R.id.checkBox2).performClick();
        autoWall.findViewById(R.id.btnSetWallpaper).performClick();
        // Before any category is chosen, Set only shows a toast and leaves the old download in
        // place.
        assertEquals("Select one Category", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(autoWall).getNextStartedActivity());
        assertTrue(old.exists());

        Spinner spinner = autoWall.findViewById(R.id.spinner);
        // Index 4 is the "Aminal & Birds" category; its downloads are saved under the prefix
        // aminal-birds.
        spinner.setSelection(4);
        assertEquals("Aminal & Birds", spinner.getSelectedItem());
        autoWall.findViewById(R.id.btnSetWallpaper).performClick();
        // The test waits for the third file, aminal-birds-3.jpg; with the old file removed, the
        // folder then holds exactly three.
        Host.waitFor(() -> new File(categories, "aminal-birds-3.jpg").length() > 0);
        assertEquals(3, categories.list().length);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(old.exists());
        // Seven seconds of looper time pass before the chooser intent is read; the hand-over to
        // CategoriesAutoWall comes only after that.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(CategoriesAutoWall.class.getName(), picked(autoWall));

        AutoWall again = open();
        // Both the category box and the spinner's choice are restored on the next visit.
        assertEquals(R.id.checkBox2 + " ", checked(again));
        assertEquals("Aminal & Birds", ((Spinner) again.findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void configuredIntervalPacesTheSlideshow() throws Exception {
        image(folder, "a.jpg");
        image(folder, "b.jpg");
        AutoWall autoWall = open();
        autoWall.findViewById(R.id.btnConfigure).performClick();
        Intent settings = shadowOf(autoWall).getNextStartedActivity();
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) settingsActivity.findPreference("interval")).setValue("5");

        Canvas screen = screen((Slideshow.SlideshowEngine) Robolectric.setupService(Slideshow.class).onCreateEngine());
        // Four minutes in, the first image is still drawn and one more minute brings the second,
        // so "5" sets a five-minute interval.
        assertTrue(drawnAfter(screen, 4).contains("a.jpg"));
        assertTrue(drawnAfter(screen, 1).contains("b.jpg"));
    }

    @Test
    public void liveWallpapersDrawTheirFolderInTurnWhileVisible() throws Exception {
        image(folder, "top.jpg");
        image(new File(folder, "WallOf"), "WallOF.jpg");
        image(new File(folder, "CATEGORIES"), "c1.jpg");
        image(new File(folder, "CATEGORIES"), "c2.png");
        Slideshow.SlideshowEngine slideshow = (Slideshow.SlideshowEngine) Robolectric.setupService(Slideshow.class).onCreateEngine();
        Slideshow.SlideshowEngine wallBy = (Slideshow.SlideshowEngine) Robolectric.setupService(WallBy.class).onCreateEngine();
        Slideshow.SlideshowEngine categories = (Slideshow.SlideshowEngine) Robolectric.setupService(CategoriesAutoWall.class).onCreateEngine();
        Canvas slideshowScreen = screen(slideshow);
        Canvas wallByScreen = screen(wallBy);
        Canvas categoriesScreen = screen(categories);
        // Each engine draws from its own folder: Slideshow from the top folder only, WallBy from
        // WallOf and CategoriesAutoWall from CATEGORIES.
        assertTrue(drawnAfter(slideshowScreen, 0).contains("LitWallz/top.jpg"));
        assertTrue(drawnAfter(wallByScreen, 0).contains("WallOf/WallOF.jpg"));
        // With no configured interval, c1 is still shown 14 minutes after becoming visible and c2
        // appears at 15.
        assertTrue(drawnAfter(categoriesScreen, 14).contains("CATEGORIES/c1.jpg"));
        assertTrue(drawnAfter(categoriesScreen, 1).contains("CATEGORIES/c2.png"));
        // The slideshow, with a single image, still draws it after those fifteen minutes.
        assertTrue(drawnAfter(slideshowScreen, 0).contains("LitWallz/top.jpg"));

        // Once hidden, an hour of looper time adds no drawing, so the schedule stops while the
        // wallpaper is invisible.
        categories.onVisibilityChanged(false);
        String before = shadowOf(categoriesScreen).getDescription();
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertEquals(before, shadowOf(categoriesScreen).getDescription());
    }
}
