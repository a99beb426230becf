/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.Executor;

/**
 * An ImageView that loads the URI it is given off the main thread and shows the decoded bitmap (set on the
 * main thread). A newer URI, bitmap or resource drops a load still running.
 */
public class SimpleDraweeView extends ImageView {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Executor ON_MAIN = new Executor() {
        @Override
        public void execute(Runnable command) {
            MAIN.post(command);
        }
    };

    private DataSource<CloseableReference<CloseableImage>> loading;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageURI(Uri uri) {
        cancel();
        super.setImageDrawable(null);
        if (uri == null) return;
        // Loads at the view's current size when it has one, where Fresco does not resize unless
        // the request asks.
        final ResizeOptions resize = getWidth() > 0 && getHeight() > 0 ? new ResizeOptions(getWidth(), getHeight()) : null;
        loading = Fresco.getImagePipeline().fetchDecodedImage(
                ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resize).build(), null);
        loading.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                loading = null;
                SimpleDraweeView.super.setImageBitmap(bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                loading = null;
            }
        }, ON_MAIN);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        cancel();
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        cancel();
        super.setImageResource(resId);
    }

    private void cancel() {
        if (loading != null) loading.close();
        loading = null;
    }
}
