/* Small replacement of the Android support library's Loader, which can't be had here: a handle on a framework
 * android.content.Loader, which does the loading under the framework's LoaderManager. */
package android.support.v4.content;

public class Loader<D> {

    /** The framework loader that does the work. */
    public final android.content.Loader<D> real;

    protected Loader(android.content.Loader<D> real) {
        this.real = real;
    }

    /** The support loader that owns {@code real}, or a new handle on it. */
    @SuppressWarnings("unchecked")
    public static <D> Loader<D> of(android.content.Loader<D> real) {
        if (real == null) return null;
        if (real instanceof CursorLoader.Real) return (Loader<D>) ((CursorLoader.Real) real).owner;
        // Non-cursor loaders get a new handle each call.
        return new Loader<>(real);
    }

    public int getId() {
        return real.getId();
    }
}
