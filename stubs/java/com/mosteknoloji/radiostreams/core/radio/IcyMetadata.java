/* Stand-in for the radiostreams library (com.mosteknoloji), which can't be had here: connects to the stream, makes no sound. */
package com.mosteknoloji.radiostreams.core.radio;

/** Stream metadata. */
public class IcyMetadata {
    public String radioTitle;
}
