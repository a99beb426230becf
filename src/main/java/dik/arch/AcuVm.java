package dik.arch;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A view model holding a content provider query as {@link #cursor}.
 * <p>
 * Rules of {@link #cursor}:
 * <ul>
 * <li>It queries only while it has active observers: when it becomes active, when its parameters are set, and
 * when the content of its URI changes. Queries run on the main thread.</li>
 * <li>Every query gives a new cursor. Observers own the cursors they receive and may close them; a cursor is
 * closed anyway when a newer one replaces it, or when the view model is cleared.</li>
 * <li>It does not query without a URI, nor with a raw-SQL URI ({@link SimpleContract#PARAM_USE_RAW_SQL}) and no
 * SQL in the selection.</li>
 * <li>If a query fails, observers get {@code null}.</li>
 * </ul>
 */
public class AcuVm extends AndroidViewModel
{

    /**
     * The query's result, see {@link AcuVm}.
     */
    @NonNull
    public final CursorLiveData cursor;

    /**
     * Makes a new view model.
     */
    public AcuVm(@NonNull final Application application) {
        super(application);
        // Built on the Application, so the live data holds no activity context.
        cursor = new CursorLiveData(application);
    }

    @Override
    protected void onCleared() {
        // Closes the last cursor before the view model goes away.
        cursor.clear();
        super.onCleared();
    }

    /**
     * Live cursor of a content provider query.
     */
    public static class CursorLiveData extends LiveData<Cursor>
    {

        @NonNull
        private final Application application;

        /**
         * Re-queries on changes of the URI's content, registered while active.
         */
        @NonNull
        private final ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {

            @Override
            public void onChange(final boolean selfChange) {
                if (Da.DEBUG) Log.d(Da.TAG, "AcuVm >> content changed: " + uri);
                // Runs on the main thread, the observer's Handler thread, like every query.
                query();
            }
        };

        /**
         * Keeps register and unregister paired, so the observer is never registered twice or
         * unregistered when absent.
         */
        private boolean contentObserverRegistered;

        @Nullable
        private Uri uri;

        @Nullable
        private String[] projection;

        @Nullable
        private String selection;

        @Nullable
        private String[] selectionArgs;

        @Nullable
        private String sortOrder;

        /**
         * Makes a new live cursor.
         */
        protected CursorLiveData(@NonNull final Application application) {
            this.application = application;
        }

        /**
         * Sets the query and runs it if there are active observers.
         *
         * @return this object.
         * @see android.content.ContentResolver#query(Uri, String[], String, String[], String)
         */
        @NonNull
        public CursorLiveData setParams(@Nullable final Uri uri, @Nullable final String[] projection,
                                        @Nullable final String selection, @Nullable final String[] selectionArgs,
                                        @Nullable final String sortOrder) {
            // The observer moves only while active and only when the URI really changed,
            // null-safe. When inactive, onActive registers it for the new URI.
            if (hasActiveObservers() && (uri == null ? this.uri != null : !uri.equals(this.uri))) {
                unregisterContentObserver();
                this.uri = uri;
                registerContentObserver();
            } else this.uri = uri;
            // Shares the query step, so a call runs at most one query.
            return setParams(projection, selection, selectionArgs, sortOrder);
        }

        /**
         * Sets the query, keeping the URI, and runs it if there are active observers.
         *
         * @return this object.
         */
        @NonNull
        public CursorLiveData setParams(@Nullable final String[] projection, @Nullable final String selection,
                                        @Nullable final String[] selectionArgs, @Nullable final String sortOrder) {
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
            if (hasActiveObservers()) query();
            return this;
        }

        @Override
        protected void onActive() {
            super.onActive();
            // Does nothing while the URI is null.
            registerContentObserver();
            // A fresh cursor: the last one may have been closed by an observer that is gone. Set here, it reaches
            // the newly active observer in place of the last one.
            query();
        }

        @Override
        protected void onInactive() {
            unregisterContentObserver();
            super.onInactive();
        }

        /**
         * Sets the new cursor, then closes the one it replaces.
         */
        @Override
        protected void setValue(@Nullable final Cursor value) {
            final Cursor old = getValue();
            // The new cursor is set before the old one is closed, so observers never hold a closed
            // current value.
            super.setValue(value);
            // Setting the same cursor again must not close the one being delivered.
            if (old != null && old != value) old.close();
        }

        /**
         * Runs the query, if it can run, and sets the result.
         */
        private void query() {
            // A raw-SQL URI takes its SQL from the selection, so without one there is nothing to
            // run.
            if (uri == null || (selection == null
                    && SimpleContract.TRUE_AS_STRING.equals(uri.getQueryParameter(SimpleContract.PARAM_USE_RAW_SQL))))
                return;

            Cursor result;
            try {
                result = application.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            } catch (RuntimeException e) {
                Log.e(Da.TAG, "AcuVm >> query failed: " + uri, e);
                result = null;
            }
            if (Da.DEBUG) Log.d(Da.TAG, "AcuVm >> " + uri + " -> " + (result == null ? null : result.getCount()));
            setValue(result);
        }

        private void registerContentObserver() {
            if (uri == null || contentObserverRegistered) return;
            // notifyForDescendants is true, so changes under the URI trigger a query as well.
            application.getContentResolver().registerContentObserver(uri, true, contentObserver);
            contentObserverRegistered = true;
        }

        private void unregisterContentObserver() {
            if (!contentObserverRegistered) return;
            application.getContentResolver().unregisterContentObserver(contentObserver);
            contentObserverRegistered = false;
        }

        /**
         * Stops watching the content and closes the last cursor, when the view model is cleared.
         */
        private void clear() {
            unregisterContentObserver();
            final Cursor last = getValue();
            if (last != null) last.close();
        }
    }
}
