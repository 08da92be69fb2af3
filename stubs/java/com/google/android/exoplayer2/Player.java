// Stand-in for ExoPlayer 2's Player: the constants and listener the app uses.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /**
     * Unlike ExoPlayer's Player, which also has STATE_BUFFERING = 2, this stub skips that
     * constant.
     */
    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_ONE = 1;

    interface EventListener {

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
