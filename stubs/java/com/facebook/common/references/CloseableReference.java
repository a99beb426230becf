/* Small replacement of Fresco, which can't be had here (its AARs need native code): loads and decodes images with BitmapFactory. */
package com.facebook.common.references;

/** A reference to a result. */
public final class CloseableReference<T> {

    private final T value;

    public CloseableReference(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
