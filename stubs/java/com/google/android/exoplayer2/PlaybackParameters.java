// Stand-in for ExoPlayer 2's PlaybackParameters (only used as a listener parameter type).
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
