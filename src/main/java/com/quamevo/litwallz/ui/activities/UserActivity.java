/*
 * Builds a user's page from intent extras: the name, profile picture and trusted badge fill the
 * header, and a UserFragment below receives the user's numeric id under "user" together with the
 * type "user". The extras bundle is dereferenced without a check, so the activity must be started
 * with extras.
 */
package com.quamevo.litwallz.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.quamevo.litwallz.R;
import com.quamevo.litwallz.ui.fragment.UserFragment;

/**
 * A user's page: the name and picture its caller passes ("id", "name", "image", "trusted"), above
 * a UserFragment with that user's wallpapers.
 */
public class UserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Bundle extras = getIntent().getExtras();
        TextView nameView = findViewById(R.id.text_view_user_activity_name);
        nameView.setText(extras.getString("name"));
        // getBoolean defaults to false, so a missing "trusted" extra removes the badge from the
        // layout (GONE) rather than just hiding it.
        findViewById(R.id.text_view_user_activity_trusted).setVisibility(extras.getBoolean("trusted") ? View.VISIBLE : View.GONE);
        ImageView imageView = findViewById(R.id.image_view_user_activity);
        // The same profile drawable serves as the placeholder while loading and as the image when
        // loading fails.
        Glide.with(this).load(extras.getString("image")).placeholder(R.drawable.profile).error(R.drawable.profile).into(imageView);

        // Only on first creation: after a recreation the fragment manager restores the existing
        // fragment, and replacing it again would reset its state.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // getInt returns 0 when no "id" extra was passed, so the fragment would then be asked
            // for user 0.
            arguments.putInt("user", extras.getInt("id"));
            arguments.putString("type", "user");
            UserFragment fragment = new UserFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_user_activity, fragment).commit();
        }
    }
}
