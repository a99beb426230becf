/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;

/** Entry point: holds the image pipeline. */
public final class Fresco {

    private static volatile ImagePipeline imagePipeline;

    private Fresco() {
    }

    public static void initialize(Context context) {
        imagePipeline = new ImagePipeline(context);
    }

    /**
     * Null before initialize, where Fresco throws.
     */
    public static ImagePipeline getImagePipeline() {
        return imagePipeline;
    }
}
