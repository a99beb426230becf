/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.datasource;

/** Subscriber whose subclasses implement the two outcomes. */
public abstract class BaseDataSubscriber<T> implements DataSubscriber<T> {

    @Override
    public void onNewResult(DataSource<T> dataSource) {
        // Unlike Fresco, the source is not closed afterwards.
        onNewResultImpl(dataSource);
    }

    @Override
    public void onFailure(DataSource<T> dataSource) {
        onFailureImpl(dataSource);
    }

    protected abstract void onNewResultImpl(DataSource<T> dataSource);

    protected abstract void onFailureImpl(DataSource<T> dataSource);
}
