/*
 * Draws one image of a folder at a time on the wallpaper surface, scaled to cover it, and moves to
 * the next image on a timer. Each draw lists and sorts the folder again and picks the image at
 * index modulo the count. It then decodes that image at about screen size and posts the next
 * change on the engine's handler, but only while the wallpaper is visible. The visibility, surface
 * and destroy callbacks all clear the pending change, so at most one is queued. Subclasses change
 * only getFolder.
 */
package com.quamevo.litwallz.autowall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.Arrays;

/**
 * Live wallpaper that shows the images of the app's top folder one after another, moving on at
 * the interval set in SettingsActivity. Like AutoWall's gallery, it takes only the folder's own
 * .jpeg, .png, .gif and .jpg files.
 */
public class Slideshow extends WallpaperService {

    /** The folder whose images are shown. */
    File getFolder() {
        return new File(Environment.getExternalStorageDirectory() + "/LitWallz");
    }

    @Override
    public Engine onCreateEngine() {
        return new SlideshowEngine();
    }

    class SlideshowEngine extends Engine {
        /**
         * Bound to the looper of the thread that creates the engine, so showNext runs on that
         * thread too.
         */
        private final Handler handler = new Handler();
        /**
         * Kept as one instance because removeCallbacks matches by identity; a new method reference
         * for each post could not be cancelled.
         */
        private final Runnable next = this::showNext;
        private boolean visible;
        /**
         * Grows by one per change and is never reset; draw wraps it by the image count, so with 3
         * images an index of 5 shows the third sorted file.
         */
        private int index;
        /** The image drawn last, null while the folder has none. */
        File shown;

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                draw();
            } else {
                // While hidden, the pending change is dropped, so the wallpaper neither advances
                // nor decodes unseen; showing it again draws and restarts the timer.
                handler.removeCallbacks(next);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cleared so that a draw still running cannot schedule another change for a surface
            // that is gone.
            visible = false;
            handler.removeCallbacks(next);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(next);
        }

        private void showNext() {
            index++;
            draw();
        }

        /** Draws the current image, then schedules the next one while the wallpaper is visible. */
        private void draw() {
            // Drops any pending change first, so every draw restarts the full interval and only
            // one change is ever queued.
            handler.removeCallbacks(next);
            // listFiles gives null when the folder is missing or unreadable; the suffix test is
            // case-sensitive, so a name ending in .JPG is not shown.
            File[] images = getFolder().listFiles(file -> file.getName().endsWith(".jpeg")
                    || file.getName().endsWith(".png") || file.getName().endsWith(".gif")
                    || file.getName().endsWith(".jpg"));
            if (images == null || images.length == 0) {
                shown = null;
            } else {
                // File compares by path, so the images go in path order; adding or removing files
                // shifts which one the index lands on.
                Arrays.sort(images);
                shown = images[index % images.length];
            }
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas gives null when the surface is not ready; nothing is drawn then, but the
            // next change is still scheduled.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.drawColor(Color.BLACK);
                    Bitmap bitmap = shown == null ? null
                            : decode(shown.getPath(), canvas.getWidth(), canvas.getHeight());
                    if (bitmap != null) {
                        // Fills the screen keeping the image's proportions; the overflow is cut.
                        float scale = Math.max((float) canvas.getWidth() / bitmap.getWidth(),
                                (float) canvas.getHeight() / bitmap.getHeight());
                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        // E.g. canvas 1080×1920 and bitmap 540×1200: the scale is max(2.0, 1.6) =
                        // 2.0, the image becomes 1080×2400 and moves by (0, −240), so 240 px are
                        // cut at the top and at the bottom.
                        matrix.postTranslate((canvas.getWidth() - bitmap.getWidth() * scale) / 2,
                                (canvas.getHeight() - bitmap.getHeight() * scale) / 2);
                        canvas.drawBitmap(bitmap, matrix, null);
                        bitmap.recycle();
                    }
                } finally {
                    // Placed in finally so the surface is unlocked and posted even if decoding
                    // throws.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            if (visible) {
                // The interval is read again each time, so a changed setting applies from the next
                // scheduled change.
                handler.postDelayed(next, SettingsActivity.getInterval(Slideshow.this));
            }
        }

        /** Decodes at the largest power-of-two reduction that still covers the screen. */
        private Bitmap decode(String path, int width, int height) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = 1;
            // Doubles while the next halving, by integer division, still covers both screen sides;
            // e.g. 4320×7680 on 1080×1920: 2 gives 2160×3840, 4 gives 1080×1920, and 8 would give
            // 540 < 1080, so 4 is kept.
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // Returns null when the file cannot be decoded; draw then leaves the screen black.
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
