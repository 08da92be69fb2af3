/*
 * Checks VideoLiveWallpaper in two steps. First, `apply` must start the system live-wallpaper
 * chooser with this service preselected. Then the engine must play, loop, pause and resume the
 * saved video as visibility changes. The video file comes from two preferences, LOCAL_VIDEO_PATH
 * and LOCAL_VIDEO_NAME, and ShadowMediaPlayer must know that file's media info before the engine
 * prepares it.
 */
package com.quamevo.litwallz.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.quamevo.litwallz.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoLiveWallpaperTest {

    @Test
    public void appliedVideoPlaysWhileTheWallpaperIsVisible() {
        // A bare Activity is enough to host `apply` and record the intent it starts.
        Activity activity = Robolectric.setupActivity(Activity.class);
        VideoLiveWallpaper.apply(activity);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        ComponentName wallpaper = picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(VideoLiveWallpaper.class.getName(), wallpaper.getClassName());

        AppPreferences prefs = new AppPreferences(activity);
        // Path and name are joined into "/sdcard/LitWallz/clip.mp4", the same data source
        // registered below.
        prefs.setString("LOCAL_VIDEO_PATH", "/sdcard/LitWallz/");
        prefs.setString("LOCAL_VIDEO_NAME", "clip.mp4");
        DataSource video = DataSource.toDataSource("/sdcard/LitWallz/clip.mp4");
        // A 1000 ms duration with no preparation delay, so the player is ready at once.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoLiveWallpaper.VideoEngine engine = (VideoLiveWallpaper.VideoEngine)
                Robolectric.setupService(VideoLiveWallpaper.class).onCreateEngine();
        // Creating the surface is what starts playback. The test reads the engine's `mediaPlayer`
        // field directly.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertEquals(video, shadowOf(engine.mediaPlayer).getDataSource());
        assertTrue(engine.mediaPlayer.isPlaying());
        assertTrue(engine.mediaPlayer.isLooping());
        // Hiding the wallpaper pauses the player, and showing it again resumes it.
        engine.onVisibilityChanged(false);
        assertFalse(engine.mediaPlayer.isPlaying());
        engine.onVisibilityChanged(true);
        assertTrue(engine.mediaPlayer.isPlaying());
    }
}
