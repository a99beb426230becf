/* Stand-in for ExoPlayer 2, which can't be had here: a player device that reads media without sound. */
package com.google.android.exoplayer2.extractor;

/** Container extractors (the data is read, not parsed). */
public final class DefaultExtractorsFactory {
}
