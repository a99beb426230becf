/* Small replacement of the Android support library's CursorLoader, which can't be had here: the framework's
 * android.content.CursorLoader queries off the main thread and reloads when the content changes. */
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {

    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        super(new Real(context, uri, projection, selection, selectionArgs, sortOrder));
        ((Real) real).owner = this;
    }

    /** The framework loader, knowing its owner so that callbacks get the same object back. */
    static final class Real extends android.content.CursorLoader {
        CursorLoader owner;

        Real(Context c, Uri u, String[] p, String s, String[] a, String o) {
            super(c, u, p, s, a, o);
        }
    }
}
