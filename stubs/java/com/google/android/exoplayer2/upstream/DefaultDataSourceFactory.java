// Stand-in for ExoPlayer 2, which is not served: a placeholder factory. The player opens clips
// with the Context given to ExoPlayerFactory instead.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
