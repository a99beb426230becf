package app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.App;

import bratania.android.go.Go;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * {@link Uri} utilities.
 *
 */
public final class URIs
{

    private URIs() {}// Cannot instantiate this.

    private static final Go GO = App.newGo("URIs");

    /**
     * Gets openable display name for this {@code uri}.
     *
     * @param context context.
     * @param uri     the given PATH.
     * @return the name, or {@code null} if there is not any readable particular name.
     */
    @Nullable
    public static String getOpenableUriDisplayName(@NonNull Context context, @NonNull Uri uri)
    {
        String result = null;
        // File URIs take their name from the last path segment without any query.
        if ("file".equals(uri.getScheme()))
            result = uri.getLastPathSegment();
        else
        {
            try
            {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns
                        .DISPLAY_NAME}, null, null, null);

                if (cursor != null)
                {
                    try
                    {
                        // Only the first row is read; an empty cursor leaves the result null.
                        if (cursor.moveToFirst())
                            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                    finally
                    {
                        // Closed even if reading the column fails.
                        cursor.close();
                    }
                }
            }
            catch (Throwable t)
            {
                // Any failure, such as a permission error from the provider, is logged and gives
                // null.
                GO.e(t);
            }
        }

        return result;
    }

}
