/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.imagepipeline.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Fetches (http(s), content, android.resource, file) and decodes images on its own threads. */
public class ImagePipeline {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            final Thread t = new Thread(r, "ImagePipeline");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;

    public ImagePipeline(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Unlike Fresco's pipeline, which has memory and disk caches, every call here fetches and
     * decodes the URI anew, and callerContext is ignored.
     */
    public DataSource<CloseableReference<CloseableImage>> fetchDecodedImage(final ImageRequest imageRequest,
                                                                             Object callerContext) {
        final Fetch fetch = new Fetch();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = decode(imageRequest.getSourceUri(), imageRequest.getResizeOptions());
                } catch (IOException | RuntimeException ignored) {
                }
                // The exception is dropped, so a failure reaches subscribers without its cause,
                // unlike Fresco, whose data source keeps the failure cause.
                fetch.finish(bitmap != null ? new CloseableReference<>(new CloseableImage(bitmap)) : null);
            }
        });
        return fetch;
    }

    private Bitmap decode(Uri uri, ResizeOptions resize) throws IOException {
        final byte[] data;
        try (InputStream in = open(uri)) {
            data = in.readAllBytes();
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (resize != null && resize.width > 0 && resize.height > 0) {
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            while (options.outWidth / (options.inSampleSize * 2) >= resize.width
                    && options.outHeight / (options.inSampleSize * 2) >= resize.height)
                options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private InputStream open(Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            final HttpURLConnection con = (HttpURLConnection) new URL(uri.toString()).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            if (con.getResponseCode() / 100 != 2) throw new IOException("HTTP " + con.getResponseCode() + " for " + uri);
            return con.getInputStream();
        }
        final InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new FileNotFoundException(uri.toString());
        return in;
    }

    /** The data source of one fetch. */
    private static final class Fetch implements DataSource<CloseableReference<CloseableImage>> {

        private final List<Object[]> subscribers = new ArrayList<>();
        private CloseableReference<CloseableImage> result;
        private boolean finished;
        private volatile boolean closed;

        @Override
        public synchronized void subscribe(DataSubscriber<CloseableReference<CloseableImage>> subscriber,
                                           Executor executor) {
            if (finished) deliver(subscriber, executor);
            else subscribers.add(new Object[]{subscriber, executor});
        }

        @Override
        public synchronized CloseableReference<CloseableImage> getResult() {
            return result;
        }

        /**
         * Closing only stops delivery here; the fetch still runs to the end, whereas Fresco's
         * close cancels the request and releases its result.
         */
        @Override
        public boolean close() {
            final boolean wasOpen = !closed;
            closed = true;
            return wasOpen;
        }

        @SuppressWarnings("unchecked")
        synchronized void finish(CloseableReference<CloseableImage> result) {
            this.result = result;
            finished = true;
            for (Object[] s : subscribers)
                deliver((DataSubscriber<CloseableReference<CloseableImage>>) s[0], (Executor) s[1]);
            subscribers.clear();
        }

        private void deliver(final DataSubscriber<CloseableReference<CloseableImage>> subscriber, Executor executor) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (closed) return;
                    if (getResult() != null) subscriber.onNewResult(Fetch.this);
                    else subscriber.onFailure(Fetch.this);
                }
            });
        }
    }
}
