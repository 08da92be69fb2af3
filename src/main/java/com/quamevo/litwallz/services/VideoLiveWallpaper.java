/*
 * Plays a stored video file on the wallpaper surface, with one MediaPlayer per surface. The player
 * is created and started when the surface appears and is paused and resumed as visibility changes.
 * It is released when the surface goes away. apply opens the system picker so the user can set
 * this wallpaper.
 */
package com.quamevo.litwallz.services;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.quamevo.litwallz.prefs.AppPreferences;

/**
 * Live wallpaper that plays, looped and muted, the video file VideoActivity stored under
 * LOCAL_VIDEO_PATH + LOCAL_VIDEO_NAME.
 */
public class VideoLiveWallpaper extends WallpaperService {

    /** Opens the system live wallpaper picker on this wallpaper. */
    public static void apply(Activity activity) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        // The extra names this service, so the picker opens on its preview rather than on the list
        // of all live wallpapers.
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(activity, VideoLiveWallpaper.class));
        activity.startActivity(intent);
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // A missing path or name reads as "", so the data source is incomplete and
            // setDataSource or prepare throws into the catch below.
            AppPreferences prefs = new AppPreferences(VideoLiveWallpaper.this);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(prefs.getString("LOCAL_VIDEO_PATH") + prefs.getString("LOCAL_VIDEO_NAME"));
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);
                // prepare blocks until the file is ready; any failure leaves the player created
                // but unprepared.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e("VideoLiveWallpaper", "Cannot play the video", e);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Null between a destroyed surface and the next created one.
            if (mediaPlayer == null) {
                return;
            }
            // A player that failed to prepare throws IllegalStateException on start or pause; the
            // error is logged and the call has no effect.
            try {
                if (visible) {
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {
                Log.e("VideoLiveWallpaper", "The video is not playable", e);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                // Set to null so later visibility changes return early instead of touching a
                // released player.
                mediaPlayer = null;
            }
        }
    }
}
