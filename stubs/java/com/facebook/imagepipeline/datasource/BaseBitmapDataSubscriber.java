/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.imagepipeline.datasource;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;

/** Subscriber that is handed the decoded bitmap. */
public abstract class BaseBitmapDataSubscriber extends BaseDataSubscriber<CloseableReference<CloseableImage>> {

    @Override
    protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
        final CloseableReference<CloseableImage> ref = dataSource.getResult();
        // Unlike Fresco, the reference is not closed afterwards.
        onNewResultImpl(ref != null ? ref.get().getUnderlyingBitmap() : null);
    }

    protected abstract void onNewResultImpl(Bitmap bitmap);
}
