/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.datasource;

import java.util.concurrent.Executor;

/** A result that arrives later. After {@link #close()} nothing more is delivered. */
public interface DataSource<T> {

    /** Delivers the result or the failure to the subscriber through the executor (at once if it is there). */
    void subscribe(DataSubscriber<T> subscriber, Executor executor);

    /** The result, null until it is there. */
    T getResult();

    /** Returns false if it was closed already. */
    boolean close();
}
