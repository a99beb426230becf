/*
 * Deletes temporary files tracked in a TempFileProvider table and removes their rows, either for
 * every record past its expiration time or for given row ids and paths. Callers build the command
 * with IntentBuilder, which stores the provider class, ids, paths and tag as intent extras and
 * gives each intent a data URI under DUMMY_URI. onStartCommand hands a TempFileCleaner for that
 * intent to executeCommand, and its run picks the expiry sweep or the targeted deletions. The
 * sweep ends by finding the next expiration date and scheduling itself again through
 * CommandReceiver.
 */
package bratania.android.tfp;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Handles only ACTION_CLEAN_UP_TEMP_FILES itself; a null intent or any other action goes to the
 * base class.
 */
public class TempFileCleanerService extends WakeLockService {
    private static final String CLASSNAME = TempFileCleanerService.class.getName();

    /**
     * Base of every data URI the builder gives: DUMMY_URI/action for a plain cleaner, with a task
     * id segment added when one is given. Intents that differ only in extras compare equal when
     * PendingIntents are matched, so the data path is what tells one task from another.
     */
    private static final Uri DUMMY_URI = new Uri.Builder()
            .authority("temp-file-provider.12a35856-47d4-4822-a439-7b20b82ecdf9").appendPath
            (CLASSNAME).build();

    /**
     * The action every builder intent carries and the one action onStartCommand answers with a
     * cleaner.
     */
    public static final String ACTION_CLEAN_UP_TEMP_FILES = CLASSNAME + ".CLEAN_UP_TEMP_FILES";

    /**
     * Input parameter.
     */
    @Param(dataTypes = TempFileProvider.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_PROVIDER_CLASS = CLASSNAME + ".TEMP_FILE_PROVIDER_CLASS";
    /**
     * Input parameter.
     */
    @Param(dataTypes = ArrayList.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_IDS = CLASSNAME + ".TEMP_FILE_IDS";
    /**
     * Input parameter.
     */
    @Param(dataTypes = ArrayList.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_PATHS = CLASSNAME + ".TEMP_FILE_PATHS";
    /**
     * Input parameter.
     */
    @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
    public static final String EXTRA_TEMP_FILE_TAG = CLASSNAME + ".TEMP_FILE_TAG";

    /**
     * Schedules a full expiry sweep for the given provider class at time when. The same builder
     * supplies both the pending intent and its data URI, which CommandReceiver gets as the key.
     * With request code 0 and FLAG_UPDATE_CURRENT, a matching earlier PendingIntent is reused and
     * its extras are replaced.
     */
    public static void scheduleToCleanupTempFiles(@NonNull Context context,
                                                  @Nullable Class<? extends TempFileProvider> tempFileProviderClass,
                                                  long when) {
        IntentBuilder ib = IntentBuilder.newCleaner(context).setTempFileProviderClass(tempFileProviderClass);
        CommandReceiver.scheduleCommand(context,
                ib.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT),
                ib.getIntent().getData(),
                when,
                30000L);
    }

    /**
     * Shortcut that sweeps the base TempFileProvider class.
     */
    public static void scheduleToCleanupTempFiles(@NonNull Context context, long when) {
        scheduleToCleanupTempFiles(context, TempFileProvider.class, when);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldUseWakeLock() {
        // Returns false to the base class hook, so these commands ask for no wake lock.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes straight to the base class, and no cleaner is built for it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();

        if (ACTION_CLEAN_UP_TEMP_FILES.equals(action)) {
            executeCommand(new TempFileCleaner(intent));

            // START_NOT_STICKY: if the process is killed, the system does not restart the service
            // just to hand it a null intent.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runnable for one command's intent. The provider class and tag are read once in the
     * constructor, and every cleanup method uses them.
     */
    private class TempFileCleaner implements Runnable {
        private final @NonNull Intent intent;
        private final @NonNull Class<? extends TempFileProvider> tempFileProviderClass;
        private final @Nullable CharSequence tempFileTag;

        public TempFileCleaner(@NonNull Intent intent) {
            this.intent = intent;

            // A missing provider extra reads as null, and the base TempFileProvider class is then
            // used to build the content URI.
            Class<?> tmpClass = (Class<?>) intent.getSerializableExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS);
            this.tempFileProviderClass = tmpClass == null
                    ? TempFileProvider.class
                    : (Class<? extends TempFileProvider>) tmpClass;

            // Null when not set, and an empty tag counts the same: the sweep and the next-date
            // query then match rows of every tag.
            this.tempFileTag = intent.getCharSequenceExtra(EXTRA_TEMP_FILE_TAG);
        }

        @Override
        public void run() {
            try {
                // The expiry sweep runs only when neither list extra is present. If either key is
                // present, only the targeted deletions run, ids first and then paths, and a null
                // or empty list is skipped. So an intent carrying only empty lists deletes
                // nothing. Paths are read the same way setTempFilePaths wrote them for this SDK
                // level.
                if (!intent.hasExtra(TempFileCleanerService.EXTRA_TEMP_FILE_IDS) &&
                    !intent.hasExtra(TempFileCleanerService.EXTRA_TEMP_FILE_PATHS))
                    cleanupTempFiles();
                else {
                    // Clean by IDs.
                    ArrayList<Long> tempFileIds = (ArrayList<Long>) intent.getSerializableExtra(TempFileCleanerService
                            .EXTRA_TEMP_FILE_IDS);
                    if (tempFileIds != null && !tempFileIds.isEmpty())
                        cleanupTempFileByIds(tempFileIds);

                    // Clean by paths.
                    ArrayList<CharSequence> tempFilePaths = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                            ? intent.getCharSequenceArrayListExtra(TempFileCleanerService.EXTRA_TEMP_FILE_PATHS)
                            : (ArrayList<CharSequence>) intent.getSerializableExtra(TempFileCleanerService
                            .EXTRA_TEMP_FILE_PATHS);
                    if (tempFilePaths != null && !tempFilePaths.isEmpty())
                        cleanupTempFileByPaths(tempFilePaths);
                }

            } finally {
                // The finally runs after a normal end and after an exception. Post pending intents
                // are sent only when the thread was not interrupted, so a cancelled command
                // reports nothing.
                if (!Thread.currentThread().isInterrupted()) {
                    sendPostPendingIntents(intent);
                }
            }
        }

        /**
         * Deletes expired records in passes. Each pass queries up to 300 expired rows, deletes
         * each file, queues a row delete for each file that is gone or is not a regular file, and
         * applies the queue as one batch. Passes repeat until a query comes back empty or null,
         * the thread is interrupted, a batch fails, or the loop is stuck on the same undeletable
         * file.
         */
        private void cleanupTempFiles() {
            // Fixed once, so every pass uses the same cutoff; records that expire while the sweep
            // runs wait for a later run.
            long startTimestamp = System.currentTimeMillis();

            Uri tempFilesUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                    TempFileProvider.TempFiles.class);
            String[] projection = new String[]{"_id", "file_path"};
            // With a tag of my's, the selection ends in tag = 'my''s', because sqlEscapeString
            // wraps the value in quotes and doubles the quote inside it.
            String selection = TextUtils.isEmpty(tempFileTag)
                    ? Strings.join("expiration_date", "<=", startTimestamp)
                    : Strings.join("expiration_date", "<=", startTimestamp, "AND",
                    "tag", '=', DatabaseUtils.sqlEscapeString(tempFileTag.toString()));
            // LIMIT rides in the sort clause, so each pass asks for at most 300 rows, oldest
            // created first.
            String sortOrder = Strings.join("_date_created", "LIMIT", 300);
            Cursor c = getContentResolver().query(tempFilesUri,
                    projection,
                    selection,
                    null,
                    sortOrder);
            // Tracks the last file whose delete failed, to stop passes that can make no progress.
            // Example: a pass returns only row A, whose file won't delete. A is stored and nothing
            // is queued. The next pass returns A again, it equals the stored file, and the flag
            // ends the sweep.
            File lastFileCouldntBeDeleted = null;
            boolean stuckOnUndeletableFile = false;
            // A null cursor ends the loop at once, and an empty one ends it through the break
            // below.
            while (c != null) {
                ArrayList<ContentProviderOperation> cpOps = null;

                try {
                    // This break leaves the outer while loop, after the finally closes the cursor.
                    if (!c.moveToFirst()) break;

                    do {
                        // Leaves only the inner loop. Rows queued so far are still deleted below,
                        // and then the outer check stops the sweep.
                        if (Thread.currentThread().isInterrupted()) break;

                        String filePath = c.getString(c.getColumnIndex("file_path"));

                        // Delete the file
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);

                            // A missing path or a directory is not a regular file, so its row is
                            // removed without touching the disk.
                            if (file.isFile() && !file.delete()) {
                                // If we couldn't delete the temp file, continue next record.
                                // In case this one is the last file we couldn't delete, we will break the loop instead.
                                if (lastFileCouldntBeDeleted == null)
                                    lastFileCouldntBeDeleted = file;
                                else if (lastFileCouldntBeDeleted.equals(file)) {
                                    stuckOnUndeletableFile = true;
                                    break;
                                }

                                // Continue next record
                                continue;
                            }
                        }

                        // If we could delete the file, or it's not a regular file, delete from database.
                        long tempFileId = c.getLong(c.getColumnIndex("_id"));
                        // The list is made lazily. A pass that queued nothing leaves it null and
                        // skips applyBatch.
                        if (cpOps == null)
                            cpOps = CPOBuilder.newOperations();
                        cpOps.add(CPOBuilder.newDelete(ContentUris.withAppendedId(tempFilesUri, tempFileId)).build());
                        // A row goes after the file we couldn't delete, so meeting that file in the next query is no
                        // sign of being stuck yet.
                        lastFileCouldntBeDeleted = null;
                    } while (c.moveToNext());

                } finally {
                    c.close();
                }

                // Rows are deleted in one batch after the cursor is closed, against the authority
                // of the provider's URI.
                if (cpOps != null && !cpOps.isEmpty()) {
                    try {
                        getContentResolver().applyBatch(tempFilesUri.getAuthority(), cpOps);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // The rows stay, so querying again would give them back: stop here.
                        break;
                    }
                }

                // Continue only when the thread is not interrupted.
                if (!Thread.currentThread().isInterrupted() && !stuckOnUndeletableFile)
                    c = getContentResolver().query(tempFilesUri,
                            projection,
                            selection,
                            null,
                            sortOrder);
                else
                    break;
            }

            // Unless interrupted, the sweep looks up the earliest expiration at or after now to
            // set the next run. With no such row, nothing is scheduled.
            if (!Thread.currentThread().isInterrupted()) {
                // Find out if there are any more temp files that need to be cleaned up.
                String where1 = Strings.join("expiration_date", ">=", System
                        .currentTimeMillis());
                String selection1 = TextUtils.isEmpty(tempFileTag)
                        ? where1
                        : Strings.join(where1, "AND", "tag", '=', DatabaseUtils.sqlEscapeString(tempFileTag
                        .toString()));
                // The sort clause with LIMIT 1 asks for the single soonest expiration.
                c = getContentResolver().query(tempFilesUri,
                        new String[]{"expiration_date"},
                        selection1,
                        null,
                        Strings.join("expiration_date", "LIMIT", 1));
                if (c != null) {
                    try {
                        // Reschedules with the same provider class but without the tag, so the
                        // next run sweeps rows of every tag.
                        if (c.moveToFirst()) {
                            // Set the next cleanup date
                            scheduleToCleanupTempFiles(getContext(),
                                    tempFileProviderClass,
                                    c.getLong(c.getColumnIndex("expiration_date")));
                        }

                    } finally {
                        if (c != null)
                            c.close();
                    }
                }
            }
        }

        /**
         * Deletes records by row id. For each id it reads the row's path, deletes the file and
         * queues a delete of that row's URI. All queued deletes go in one batch at the end, and a
         * failed batch is only printed.
         */
        private void cleanupTempFileByIds(@NonNull Collection<Long> tempFileIds) {
            Uri tempFilesUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                    TempFileProvider.TempFiles.class);
            String[] projection = new String[]{"file_path"};
            ArrayList<ContentProviderOperation> cpOps = null;
            for (Long tempFileId : tempFileIds) {
                // Checked before each id; an interrupt ends the method at once.
                if (Thread.currentThread().isInterrupted()) return;
                // Null entries can come in through the varargs or collection setters and are
                // skipped.
                if (tempFileId == null) continue;

                Uri tmpUri = ContentUris.withAppendedId(tempFilesUri, tempFileId);
                Cursor c = getContentResolver().query(tmpUri, projection, null, null, null);
                if (c != null) {
                    try {
                        // continue inside the try still runs the finally, so the cursor is closed.
                        // An id with no row queues nothing.
                        if (!c.moveToFirst()) continue;

                        String filePath = c.getString(c.getColumnIndex("file_path"));

                        // Delete the file
                        if (!TextUtils.isEmpty(filePath)) {
                            File file = new File(filePath);

                            // If the file exists but won't delete, its row is kept so a later run
                            // can try it again.
                            if (file.isFile() && !file.delete())
                                continue;
                        }

                        if (cpOps == null)
                            cpOps = CPOBuilder.newOperations();
                        cpOps.add(CPOBuilder.newDelete(tmpUri).build());

                    } finally {
                        c.close();
                    }
                }
            }

            if (cpOps != null && !cpOps.isEmpty()) {
                try {
                    getContentResolver().applyBatch(tempFilesUri.getAuthority(), cpOps);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        /**
         * Deletes records by path. Each non-empty path is first deleted from disk, and its rows
         * are then removed by a file_path match. Every row sharing that path is removed, and a
         * path with no row only has its file deleted.
         */
        private void cleanupTempFileByPaths(@NonNull Collection<CharSequence> tempFilePaths) {
            Uri tempFilesUri = SimpleContract.getContentUri(getContext(), tempFileProviderClass,
                    TempFileProvider.TempFiles.class);
            String[] projection = new String[]{"file_path"};
            ArrayList<ContentProviderOperation> cpOps = null;
            for (CharSequence tempFilePath : tempFilePaths) {
                if (Thread.currentThread().isInterrupted()) return;
                if (TextUtils.isEmpty(tempFilePath)) continue;

                // Delete the file
                File file = new File(tempFilePath.toString());

                // A path that is not a regular file, such as a missing one, still queues its row
                // delete.
                if (file.isFile() && !file.delete()) continue;

                if (cpOps == null)
                    cpOps = CPOBuilder.newOperations();
                // The path is quoted with sqlEscapeString, so quotes in a file name stay inside
                // the string value.
                cpOps.add(CPOBuilder.newDelete(tempFilesUri,
                        Strings.join("file_path", '=', DatabaseUtils.sqlEscapeString
                                (tempFilePath.toString())))
                        .build());
            }

            if (cpOps != null && !cpOps.isEmpty()) {
                try {
                    getContentResolver().applyBatch(tempFilesUri.getAuthority(), cpOps);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Input/Output parameters:
     * <ul>
     * <li>{@link TempFileCleanerService#EXTRA_TEMP_FILE_PROVIDER_CLASS Extra input parameter}</li>
     * <li>{@link TempFileCleanerService#EXTRA_TEMP_FILE_IDS Extra input parameter}</li>
     * <li>{@link TempFileCleanerService#EXTRA_TEMP_FILE_PATHS Extra input parameter}</li>
     * <li>{@link TempFileCleanerService#EXTRA_TEMP_FILE_TAG Extra input parameter}</li>
     * </ul>
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * Builds an intent that cleans up expired temporary files right now.
         *
         * @param context application context.
         * @return the intent builder.
         */
        @NonNull
        public static IntentBuilder newCleaner(@NonNull Context context) {
            // The data URI is DUMMY_URI plus the action, so every plain cleaner intent shares one
            // identity, and a new PendingIntent for it matches any earlier one.
            return new IntentBuilder(context, ACTION_CLEAN_UP_TEMP_FILES);
        }

        /**
         * Builds an intent that cleans up expired temporary files right now, with specific {@code taskId}.
         *
         * @param context application context.
         * @param taskId  the task id.
         * @return the intent builder.
         */
        @NonNull
        public static IntentBuilder newCleaner(@NonNull Context context, @NonNull Object taskId) {
            // Appends taskId.toString() after the action. Two task ids with different strings give
            // distinct data URIs and so distinct PendingIntents; equal strings map to the same
            // one.
            return new IntentBuilder(context,
                    ACTION_CLEAN_UP_TEMP_FILES,
                    DUMMY_URI.buildUpon().appendPath(ACTION_CLEAN_UP_TEMP_FILES)
                            .appendPath(taskId.toString())
                            .build());
        }

        /**
         * Intent data is used to identify the task.
         *
         * @param context application context.
         * @param action  command action.
         * @param data    intent data.
         */
        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri data) {
            super(context, TempFileCleanerService.class, action, data);
        }

        /**
         * @param context application context.
         * @param action  command action.
         */
        private IntentBuilder(@NonNull Context context, @NonNull String action) {
            // Plain cleaners get DUMMY_URI/action as their data rather than null.
            this(context, action, DUMMY_URI.buildUpon().appendPath(action).build());
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PROVIDER_CLASS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFileProviderClass(@Nullable Class<? extends TempFileProvider>
                                                                            tempFileProviderClass) {
            // Class is Serializable, so the class object is stored as a serializable extra. Null
            // stores a null extra, which the cleaner reads as the base provider.
            getIntent().putExtra(EXTRA_TEMP_FILE_PROVIDER_CLASS, tempFileProviderClass);
            // The unchecked cast lets a subclass builder chain calls with its own type; each
            // setter below returns this the same way.
            return (T) this;
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFileIds(@Nullable ArrayList<Long> tempFileIds) {
            // Replaces any earlier id list. Even a null list stores the key, and that alone makes
            // run skip the expiry sweep.
            getIntent().putExtra(EXTRA_TEMP_FILE_IDS, tempFileIds);
            return (T) this;
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFileIds(@Nullable Collection<Long> tempFileIds) {
            // Copies any collection that is not an ArrayList into one, the form the cleaner casts
            // back to; an ArrayList or null is passed through as is.
            if (tempFileIds != null && !(tempFileIds instanceof ArrayList)) {
                ArrayList<Long> tmp = new ArrayList<>();
                tmp.addAll(tempFileIds);
                return setTempFileIds(tmp);
            }

            return setTempFileIds((ArrayList<Long>) tempFileIds);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFileIds(@Nullable Long... tempFileIds) {
            // Null varargs stay null; otherwise the values are copied in order, null entries
            // included.
            ArrayList<Long> tmp = null;
            if (tempFileIds != null) {
                tmp = new ArrayList<>();
                Collections.addAll(tmp, tempFileIds);
            }
            return setTempFileIds(tmp);
        }

        /**
         * Adds more ids to the list. If {@link TempFileCleanerService#EXTRA_TEMP_FILE_IDS} is not available in the
         * Intent, use {@link #setTempFileIds(Collection)} instead.
         *
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T addTempFileIds(@Nullable Collection<Long> tempFileIds) {
            // Null or empty input leaves the intent unchanged.
            if (tempFileIds == null || tempFileIds.isEmpty()) return (T) this;

            // With no list stored yet, this becomes a plain set. Otherwise the new ids are
            // appended and the merged list is written back. Example: stored [1, 2] plus [2, 3]
            // gives [1, 2, 2, 3], since duplicates are kept.
            ArrayList<Long> tmp = (ArrayList<Long>) getIntent().getSerializableExtra(EXTRA_TEMP_FILE_IDS);
            if (tmp == null)
                return setTempFileIds(tempFileIds);

            tmp.addAll(tempFileIds);
            return setTempFileIds(tmp);
        }

        /**
         * Adds more ids to the list. If {@link TempFileCleanerService#EXTRA_TEMP_FILE_IDS} is not available in the
         * Intent, use {@link #setTempFileIds(Collection)} instead.
         *
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T addTempFileIds(@Nullable Long... tempFileIds) {
            if (tempFileIds == null || tempFileIds.length == 0) return (T) this;

            // Wraps the values in a list and reuses the collection form.
            ArrayList<Long> tmp = new ArrayList<>();
            Collections.addAll(tmp, tempFileIds);
            return addTempFileIds(tmp);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PATHS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFilePaths(@Nullable ArrayList<CharSequence> tempFilePaths) {
            // putCharSequenceArrayListExtra exists from FROYO on; older levels store the list as a
            // Serializable. run and addTempFilePaths read it back with the same test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                getIntent().putCharSequenceArrayListExtra(EXTRA_TEMP_FILE_PATHS, tempFilePaths);
            else
                getIntent().putExtra(EXTRA_TEMP_FILE_PATHS, tempFilePaths);
            return (T) this;
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PATHS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFilePaths(@Nullable Collection<CharSequence> tempFilePaths) {
            // As with ids, a collection that is not an ArrayList is copied into one, and an
            // ArrayList or null passes through.
            if (tempFilePaths != null && !(tempFilePaths instanceof ArrayList)) {
                ArrayList<CharSequence> tmp = new ArrayList<>();
                tmp.addAll(tempFilePaths);
                return setTempFilePaths(tmp);
            }

            return setTempFilePaths((ArrayList<CharSequence>) tempFilePaths);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PATHS
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFilePaths(@Nullable CharSequence... tempFilePaths) {
            ArrayList<CharSequence> tmp = null;
            if (tempFilePaths != null) {
                tmp = new ArrayList<>();
                Collections.addAll(tmp, tempFilePaths);
            }
            return setTempFilePaths(tmp);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PATHS
         */
        @NonNull
        public <T extends IntentBuilder> T addTempFilePaths(@Nullable Collection<CharSequence> tempFilePaths) {
            if (tempFilePaths == null || tempFilePaths.isEmpty()) return (T) this;

            // Reads the current list with the same SDK test that was used to write it.
            ArrayList<CharSequence> tmp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                    ? getIntent().getCharSequenceArrayListExtra(TempFileCleanerService.EXTRA_TEMP_FILE_PATHS)
                    : (ArrayList<CharSequence>) getIntent().getSerializableExtra(TempFileCleanerService
                    .EXTRA_TEMP_FILE_PATHS);
            if (tmp == null)
                return setTempFilePaths(tempFilePaths);

            // Appends and writes the list back; duplicate paths are kept.
            tmp.addAll(tempFilePaths);
            return setTempFilePaths(tmp);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_PATHS
         */
        @NonNull
        public <T extends IntentBuilder> T addTempFilePaths(@Nullable CharSequence... tempFilePaths) {
            if (tempFilePaths == null || tempFilePaths.length == 0) return (T) this;

            ArrayList<CharSequence> tmp = new ArrayList<>();
            Collections.addAll(tmp, tempFilePaths);
            return addTempFilePaths(tmp);
        }

        /**
         * @see TempFileCleanerService#EXTRA_TEMP_FILE_TAG
         */
        @NonNull
        public <T extends IntentBuilder> T setTempFileTag(@Nullable CharSequence tempFileTag) {
            // Null stores a null tag, which the cleaner reads as no tag filter.
            getIntent().putExtra(EXTRA_TEMP_FILE_TAG, tempFileTag);
            return (T) this;
        }
    }
}
