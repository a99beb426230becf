/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.datasource;

/** Hears the outcome of a {@link DataSource}. */
public interface DataSubscriber<T> {

    void onNewResult(DataSource<T> dataSource);

    void onFailure(DataSource<T> dataSource);
}
