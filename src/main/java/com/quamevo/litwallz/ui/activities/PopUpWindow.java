/*
 * Plays the video named by VideoActivity's static savedVideoPath and savedVideoName in a
 * dialog-styled activity, muted and looping, or shows an empty-state text instead. All work
 * happens in onCreate: it joins path and name by plain string concatenation, with no separator
 * added, checks that the file exists and only then hands it to the VideoView.
 */
package com.quamevo.litwallz.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.quamevo.litwallz.R;

import java.io.File;

/**
 * A small dialog-styled window that plays, muted and looped, the video last applied from
 * VideoActivity (VideoActivity.savedVideoPath + savedVideoName). Before any video was applied it
 * says so.
 */
public class PopUpWindow extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_window);

        VideoView videoView = findViewById(R.id.video_view_pop_up);
        TextView emptyText = findViewById(R.id.text_view_pop_up_empty);
        // A null name means no video has been applied, so no File is built; the path itself is
        // never checked for null.
        File video = VideoActivity.savedVideoName == null ? null
                : new File(VideoActivity.savedVideoPath + VideoActivity.savedVideoName);
        // A never-applied video and a file deleted since it was applied both end here; returning
        // early leaves the VideoView with no source at all.
        if (video == null || !video.exists()) {
            videoView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }
        videoView.setVideoPath(video.getPath());
        // Looping and muting go on the MediaPlayer only once it is prepared, because VideoView
        // creates and prepares its player after setVideoPath returns.
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0, 0);
        });
        // Calling start before preparation is allowed; VideoView holds the request and begins
        // playback once the player is ready.
        videoView.start();
    }
}
