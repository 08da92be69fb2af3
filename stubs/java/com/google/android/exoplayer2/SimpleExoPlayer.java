// Stand-in for ExoPlayer 2's SimpleExoPlayer: decodes nothing; once prepared and set to play
// it reports STATE_READY to its listeners on the main looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.LoopingMediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private boolean prepared;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private float volume = 1;
    private int repeatMode;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(LoopingMediaSource mediaSource) {
        prepared = true;
        update();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update();
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void stop() {
        prepared = false;
        setState(STATE_IDLE);
    }

    public void release() {
        prepared = false;
        state = STATE_IDLE;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Goes from idle straight to ready with no buffering step, and never reaches STATE_ENDED.
     */
    private void update() {
        if (prepared && playWhenReady && state != STATE_READY) {
            setState(STATE_READY);
        }
    }

    /**
     * Only a state change notifies listeners, so toggling playWhenReady alone reports nothing,
     * unlike ExoPlayer.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        handler.post(() -> {
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(playWhenReady, newState);
            }
        });
    }
}
