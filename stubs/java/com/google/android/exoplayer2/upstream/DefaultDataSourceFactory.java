// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: keeps its user agent, opens nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Unlike ExoPlayer's, this creates no DataSource and ignores the context.
 */
public class DefaultDataSourceFactory {

    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.userAgent = userAgent;
    }
}
