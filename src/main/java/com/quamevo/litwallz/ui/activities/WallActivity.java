/*
 * Shows one image wallpaper from intent extras and, when Set is tapped, downloads a bitmap with
 * Glide and hands it to WallpaperManager. onCreate copies the extras into fields that the click
 * handler and the back handling read later. While the download runs, the button is disabled and
 * shows a loading label; showResult restores it after success, an IO error or a failed load. For a
 * premium item, a non-subscriber goes to SubscriptionActivity instead and nothing is downloaded.
 * The toolbar's up arrow and the back key share one path.
 */
package com.quamevo.litwallz.ui.activities;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.prefs.AppPreferences;
import com.quamevo.litwallz.util.Toaster;

import java.io.IOException;

/**
 * An image wallpaper, opened with the same extras as VideoActivity: shows "image" and sets
 * "original" (or "image" when there is none) as the wallpaper. Premium wallpapers need a
 * subscription, as in VideoActivity.
 */
public class WallActivity extends AppCompatActivity {

    /**
     * Non-null only when a "from" extra was passed; it alone decides whether going back reopens
     * MainActivity.
     */
    private String sourceScreen;
    private String imageUrl;
    /**
     * Full-size URL used for the wallpaper; when it is null the preview URL is downloaded instead.
     */
    private String originalUrl;
    private boolean premium;
    private Button setButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall);

        Bundle extras = getIntent().getExtras();
        sourceScreen = extras.getString("from");
        imageUrl = extras.getString("image");
        originalUrl = extras.getString("original");
        premium = extras.getBoolean("premium");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(extras.getString("title"));
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView image = findViewById(R.id.image_view_wall_activity_image);
        Glide.with(this).load(imageUrl).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);

        setButton = findViewById(R.id.button_wall_activity_set);
        setButton.setOnClickListener(v -> onSetClick());
    }

    private void onSetClick() {
        // Any SUBSCRIBED value other than "FALSE" counts as subscribed, as in VideoActivity.
        boolean subscribed = !new AppPreferences(getApplicationContext()).getStatus("SUBSCRIBED").equals("FALSE");
        // This branch returns before the button is touched, so it stays enabled and keeps its
        // label.
        if (premium && !subscribed) {
            startActivity(new Intent(this, SubscriptionActivity.class));
            return;
        }
        // Disabling first stops a second tap from starting a parallel download; the success,
        // IOException and load-failure paths all re-enable the button through showResult.
        setButton.setEnabled(false);
        setButton.setText(R.string.loading);
        // CustomTarget's no-argument constructor asks Glide for the original size, so the bitmap
        // is decoded at full resolution.
        Glide.with(this).asBitmap().load(originalUrl != null ? originalUrl : imageUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    // An IOException from setBitmap is reported with the same server-error text as
                    // a failed download, so the two cases look alike to the user.
                    WallpaperManager.getInstance(getApplicationContext()).setBitmap(resource);
                    showResult(R.string.wallpaper_set);
                } catch (IOException e) {
                    showResult(R.string.error_server);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                showResult(R.string.error_server);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Shows the message, then puts the button back to its idle label and enabled state, ready for
     * another attempt.
     */
    private void showResult(int messageId) {
        Toaster.make(getApplicationContext(), getString(messageId), Toast.LENGTH_SHORT).show();
        setButton.setText(R.string.set_wallpaper);
        setButton.setEnabled(true);
    }

    /** Opened from a notification ("from" set), back leads to MainActivity, as in VideoActivity. */
    @Override
    public void onBackPressed() {
        if (sourceScreen != null) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // finish runs in both cases, so without a "from" extra going back just returns to whatever
        // activity lies below.
        finish();
        // The slide animation takes the place of the default exit transition and has to be set
        // right after finish to apply to it.
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and takes exactly the same path as
        // the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
