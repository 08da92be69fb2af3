/*
 * Drives the launch end to end. The launcher intent starts SplashActivity, whose next started
 * activity must be MainActivity, and MainActivity is then built from that recorded intent. The
 * test waits until the home grid fills from the server, counts the wallpaper rows, and collects
 * every visible text into one string. It saves a screenshot for inspection, and finally asserts
 * only that some text was found.
 */
package com.quamevo.litwallz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quamevo.litwallz.ui.activities.MainActivity;
import com.quamevo.litwallz.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: does the host's part (the server stand-in, Picasso's provider, the launcher intent),
 * then lets the app go from SplashActivity to MainActivity and load the home page. It prints the
 * texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void launcherReachesHomeWithTheServersWallpapers() throws Exception {
        Host.start();
        App app = (App) RuntimeEnvironment.getApplication();
        // The intent is resolved through the package manager, so the test relies on the manifest
        // declaring a launcher activity; otherwise the intent would be null.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The splash screen hands over asynchronously, so the looper is pumped until an activity
        // start has been recorded.
        Intent next = Host.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Robolectric only records the started intent, so the test builds the next activity from
        // it by hand.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycle_view_home_fragment);
        Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        int wallpapers = 0;
        // Only view type 1 is counted as a wallpaper; other row types are skipped, so one server
        // page gives exactly PAGE_SIZE.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            wallpapers += grid.getAdapter().getItemViewType(i) == 1 ? 1 : 0;
        }
        assertEquals(StubServer.PAGE_SIZE, wallpapers);

        View screen = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("On the screen:" + texts);
        // setup has already run layout, so the decor view has a real size; a width or height of
        // zero would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(shot));
        // The target folder must already exist under the working directory, or opening the stream
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(texts.length() > 0);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Views that are invisible or gone are skipped together with their children, so text
        // inside a hidden container is never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
