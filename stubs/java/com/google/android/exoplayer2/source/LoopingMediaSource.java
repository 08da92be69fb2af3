// Stand-in for ExoPlayer 2's LoopingMediaSource: wraps the source it loops.
package com.google.android.exoplayer2.source;

public class LoopingMediaSource {

    private final ExtractorMediaSource source;

    public LoopingMediaSource(ExtractorMediaSource source) {
        this.source = source;
    }
}
