package app.utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Information from {@link android.graphics.Matrix}.
 *
 */
public final class MatrixInfo implements Serializable
{

    /** From {@link Serializable}. */
    private static final long serialVersionUID = 0;

    /** To get translating value on x-axis of the bitmap. */
    public float bitmapXTranslateFactor;

    /** To get translating value on x-axis when start drawing {@link android.widget.ImageView}. */
    public float imageViewXTranslateFactor;

    /** To use effect, or not. */
    public boolean useEffects;

    /**
     * Fields are written in a fixed order that readObject must follow; changing the order breaks
     * data already serialized.
     */
    private void writeObject(ObjectOutputStream o) throws IOException
    {
        o.writeFloat(imageViewXTranslateFactor);
        o.writeFloat(bitmapXTranslateFactor);
        o.writeBoolean(useEffects);
    }

    private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
    {
        imageViewXTranslateFactor = o.readFloat();
        bitmapXTranslateFactor = o.readFloat();
        useEffects = o.readBoolean();
    }

    /**
     * Leaves every field at its default, 0 and false, when the stream holds no data for this
     * class.
     */
    private void readObjectNoData() throws ObjectStreamException
    {
    }

}
