// Stand-in for ExoPlayer 2's TrackSelectionArray (only used as a listener parameter type).
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
