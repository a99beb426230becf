package bratania.android.tfp;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.database.BaseTimingTable;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.io.File;
import java.util.UUID;

/**
 * Temporary File Provider.
 */
public class TempFileProvider extends SimpleProvider
{

    /**
     * Directory name to save temporary files in.
     */
    @NonNull
    public static final String DIR_TEMP_FILES = Strings.joinWith('.',
            new Object[] { Tfp.LIB_CODE_NAME, Tfp.UUID, "temp-files" });

    /** Information of each temporary file. */
    @Table("temp_files")
    public interface TempFiles extends BaseTimingTable
    {

        /** The file path (Column type: {@link Column.Type#TEXT}). */
        @Column(type = Column.Type.TEXT)
        String COLUMN_FILE_PATH = "file_path";

        /**
         * The expiration date (Column type: {@link Column.Type#INTEGER}).
         * <p>
         * <b>Note:</b> this expiration date may only refer to file's
         * last-modified date. However, file can be removed before that id {@code
         * DELETE} operation is used.
         * </p>
         */
        @Column(type = Column.Type.INTEGER)
        String COLUMN_EXPIRATION_DATE = "expiration_date";

        /**
         * The tag. This will be explicitly set by you. See {@link TempFiles}
         * (Column type: {@link Column.Type#TEXT}).
         * <p>
         * For example if you want to cache http response values, you can set
         * tag = http_request_url + "&response-header-from-and-to-should-be-the-same" then
         * use the tag to get the file path for caching.
         * </p>
         * <p>
         * <b>Note:</b> tag is optional, and you can put whatever you want.
         * </p>
         */
        @Column(type = Column.Type.TEXT)
        String COLUMN_TAG = "tag";

    }// TempFiles

    /**
     * Returns this class as the container, so the table interfaces nested here (TempFiles) are the
     * tables the provider builds.
     */
    @Override
    @Nullable
    protected Class<?>[] getTableClassesContainers()
    {
        // A subclass that overrides this without including TempFileProvider.class loses the
        // temp_files table that every static helper here writes to.
        return new Class<?>[] {
            TempFileProvider.class
        };
    }// getTableClassesContainers()

    /**
     * Gives the database file name. It is built from the same parts as DIR_TEMP_FILES, so the
     * database and the default temp directory share one name.
     */
    @Override
    @Nullable
    protected String getDatabaseFileName()
    {
        // Yields "temp-file-provider.<Tfp.UUID>.temp-files". Changing any part points the provider
        // at a new, empty database.
        return Strings.joinWith('.', new Object[] { Tfp.LIB_CODE_NAME, Tfp.UUID, "temp-files" });
    }

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param targetDir
     *            target directory.
     * @param prefix
     *            the prefix of the temporary file.
     * @param suffix
     *            the suffix of the temporary file.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @param tag
     *            See {@link TempFileProvider.TempFiles#COLUMN_TAG}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File targetDir,
        long expirationDate,
        @Nullable CharSequence prefix,
        @Nullable CharSequence suffix,
        @Nullable CharSequence tag)
    {
        // Only picks a path; nothing here creates the file on disk. The caller gets a name that
        // did not exist at the time of the check.
        File aResult = null;
        // Keeps generating names until one does not exist yet. A collision is unlikely with a
        // random UUID, but the loop guards against it anyway.
        while (aResult == null || aResult.exists()) {
            // This check is the only way out of the loop other than finding a free name. An
            // interrupted thread makes the method return null and insert no row.
            if (Thread.currentThread().isInterrupted()) {
                aResult = null;
                break;
            }

            // For example, prefix "img" and suffix "jpg" give "img__<uuid>__1500000000000__jpg".
            // The suffix is joined with "__", not a dot, so pass any separator yourself.
            String name = String.format("%s__%s", UUID.randomUUID(), System.currentTimeMillis());
            if (prefix != null)
                name = prefix + "__" + name;
            if (suffix != null)
                name = name + "__" + suffix;
            // The name is resolved inside targetDir. A prefix or suffix containing a path
            // separator would change the directory.
            aResult = new File(targetDir, name);
        }

        // Only reached as null through the interrupt branch above.
        if (aResult == null)
            return null;

        // The row goes to the provider of the given class. Queries through a different provider
        // class will not see it.
        final Uri uri = SimpleContract.getContentUri(context, subClassOfTempFileProvider,
                TempFileProvider.TempFiles.class);

        // Stores the absolute path. The file-based update and delete below match on this exact
        // string.
        final ContentProviderOperation.Builder builder = CPOBuilder
                .newInsert(uri)//
                .withValue(TempFileProvider.TempFiles.COLUMN_FILE_PATH, aResult.getAbsolutePath())//
                .withValue(TempFileProvider.TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // With no tag the column is left unset rather than written as an empty string.
        if (tag != null)
            builder.withValue(TempFileProvider.TempFiles.COLUMN_TAG, tag.toString());
        // The insert is handed to CPOExecutor for the provider's authority. This method does not
        // wait for or check its result.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, uri.getAuthority())//
                .addOperations(builder.build())//
                .start();
        // Returned even though the row insert was only requested, not confirmed.
        return aResult;
    }// newTempFile()

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @param prefix
     *            the prefix of the temporary file.
     * @param suffix
     *            the suffix of the temporary file.
     * @param tag
     *            See {@link TempFileProvider.TempFiles#COLUMN_TAG}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long expirationDate,
        @Nullable CharSequence prefix,
        @Nullable CharSequence suffix,
        @Nullable CharSequence tag)
    {
        // Uses the app-private directory named DIR_TEMP_FILES, mode 0. Context.getDir creates it
        // if it is missing.
        return newTempFile(context, subClassOfTempFileProvider, context.getDir(DIR_TEMP_FILES, Context.MODE_PRIVATE),
                expirationDate, prefix, suffix, tag);
    }// newTempFile()

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param targetDir
     *            target directory.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @param tag
     *            See {@link TempFileProvider.TempFiles#COLUMN_TAG}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File targetDir,
        long expirationDate,
        @Nullable CharSequence tag)
    {
        // No prefix or suffix, so the name is just "<uuid>__<millis>".
        return newTempFile(context, subClassOfTempFileProvider, targetDir, expirationDate, null,
                null, tag);
    }// newTempFile()

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @param tag
     *            See {@link TempFileProvider.TempFiles#COLUMN_TAG}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long expirationDate,
        @Nullable CharSequence tag)
    {
        // Default directory from context.getDir, no prefix or suffix.
        return newTempFile(context, subClassOfTempFileProvider, expirationDate, null, null, tag);
    }// newTempFile()

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param targetDir
     *            target directory.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File targetDir,
        long expirationDate)
    {
        // No prefix, suffix or tag.
        return newTempFile(context, subClassOfTempFileProvider, targetDir, expirationDate, null);
    }// newTempFile()

    /**
     * Creates a new temporary file. The path of this file is retrievable when
     * you {@code SELECT} on {@link TempFiles#COLUMN_FILE_PATH}. Both file and
     * information will be removed had the expiration date matched.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param expirationDate
     *            expiration date in {@link System#currentTimeMillis()}.
     * @return the absolute {@code File} object, {@code null} if the current
     *         thread is interrupted.
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long expirationDate)
    {
        // Default directory, and no prefix, suffix or tag.
        return newTempFile(context, subClassOfTempFileProvider, expirationDate, null);
    }// newTempFile()

    /**
     * See
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull File targetDir,
        long expirationDate,
        @Nullable CharSequence prefix,
        @Nullable CharSequence suffix,
        @Nullable CharSequence tag)
    {
        // Targets the base TempFileProvider's authority. Rows go there, not to any subclass.
        return newTempFile(context, TempFileProvider.class, targetDir, expirationDate, prefix,
                suffix, tag);
    }// newTempFile()

    /**
     * See {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        long expirationDate,
        @Nullable CharSequence prefix,
        @Nullable CharSequence suffix,
        @Nullable CharSequence tag)
    {
        // Base provider class, default directory.
        return newTempFile(context, TempFileProvider.class, expirationDate, prefix, suffix, tag);
    }// newTempFile()

    /**
     * See
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull File targetDir,
        long expirationDate,
        @Nullable CharSequence tag)
    {
        // Base provider class, no prefix or suffix.
        return newTempFile(context, targetDir, expirationDate, null, null, tag);
    }// newTempFile()

    /**
     * See
     * {@link #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, File, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        @NonNull File targetDir,
        long expirationDate)
    {
        // Base provider class, no prefix, suffix or tag.
        return newTempFile(context, targetDir, expirationDate, null);
    }// newTempFile()

    /**
     * See {@link #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, long, CharSequence, CharSequence, CharSequence)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        long expirationDate,
        @Nullable CharSequence tag)
    {
        // Base provider class, default directory, no prefix or suffix.
        return newTempFile(context, expirationDate, null, null, tag);
    }// newTempFile()

    /**
     * See {@link #newTempFile(Context, Class, long)}.
     * <p>
     * <b>Note:</b> the {@link Class} of {@link TempFileProvider} will be taken
     * when you're using this method.
     * </p>
     * 
     * @see #newTempFile(Context, Class, long)
     */
    @Nullable
    public static File newTempFile(@NonNull Context context,
        long expirationDate)
    {
        // Base provider class, default directory, no tag.
        return newTempFile(context, expirationDate, null);
    }// newTempFile()

    /**
     * Updates a temporary file that created by {@link TempFileProvider}.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param id
     *            the ID.
     * @param expirationDate
     *            new expiration date. {@code null} means no update.
     * @param tag
     *            the new tag. Pass {@code null} to clean up the tag.
     */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long id,
        @Nullable Long expirationDate,
        @Nullable CharSequence tag)
    {
        // Addresses one row by its ID under the given provider class. If no row has that ID,
        // nothing is changed.
        final Uri u = SimpleContract.getContentItemUri(context, subClassOfTempFileProvider,
                TempFileProvider.TempFiles.class, id);
        // The tag is always written. Passing null stores NULL and clears any existing tag.
        final ContentProviderOperation.Builder builder = CPOBuilder
                .newUpdate(u)//
                .withValue(TempFileProvider.TempFiles.COLUMN_TAG,
                        tag != null
                                ? tag.toString()
                                : null);

        // A null date leaves the stored expiration date untouched, unlike a null tag.
        if (expirationDate != null)
            builder.withValue(TempFileProvider.TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Handed off through CPOExecutor; the number of rows changed is not reported here.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, u.getAuthority())//
                .addOperations(builder.build())//
                .start();
    }// update()

    /** See {@link #update(Context, Class, long, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long id,
        long newExpirationDate)
    {
        // Passes a null tag, so changing only the expiration date this way also clears the tag.
        update(context, subClassOfTempFileProvider, id, Long.valueOf(newExpirationDate), null);
    }// update()

    /** See {@link #update(Context, Class, long, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        long id,
        @Nullable CharSequence newTag)
    {
        // Null date keeps the stored expiration date; only the tag is replaced.
        update(context, subClassOfTempFileProvider, id, (Long) null, newTag);
    }// update()

    /** See {@link #update(Context, Class, long, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        long id,
        @Nullable Long newExpirationDate,
        @Nullable CharSequence newTag)
    {
        // Uses the base TempFileProvider authority.
        update(context, TempFileProvider.class, id, newExpirationDate, newTag);
    }// update()

    /** See {@link #update(Context, Class, long, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        long id,
        long newExpirationDate)
    {
        // Also clears the tag, because it passes null for it.
        update(context, id, Long.valueOf(newExpirationDate), null);
    }// update()

    /** See {@link #update(Context, Class, long, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        long id,
        @Nullable CharSequence newTag)
    {
        // Keeps the expiration date and replaces the tag.
        update(context, id, (Long) null, newTag);
    }// update()

    /**
     * Updates a temporary file that created by {@link TempFileProvider}.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param file
     *            the {@link File} object.
     * @param expirationDate
     *            new expiration date. {@code null} means no update.
     * @param tag
     *            the new tag. Pass {@code null} to clean up the tag.
     */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File file,
        @Nullable Long expirationDate,
        @Nullable CharSequence tag)
    {
        // Addresses the whole table. Rows are selected by the WHERE clause below, not by ID.
        final Uri u = SimpleContract.getContentUri(context, subClassOfTempFileProvider,
                TempFiles.class);
        // Matches rows whose file_path equals the escaped absolute path. A path that resolves
        // differently from the one stored matches nothing. Several rows with the same path are all
        // updated.
        final ContentProviderOperation.Builder builder = CPOBuilder
                .newUpdate(
                        u,
                        Strings.join(TempFileProvider.TempFiles.COLUMN_FILE_PATH, '=',
                                DatabaseUtils.sqlEscapeString(file.getAbsolutePath())))//
                .withValue(TempFileProvider.TempFiles.COLUMN_TAG, tag != null
                        ? tag.toString()
                        : null);

        // As in the ID variant, a null date leaves the column as it is.
        if (expirationDate != null)
            builder.withValue(TempFileProvider.TempFiles.COLUMN_EXPIRATION_DATE, expirationDate);
        // Handed off through CPOExecutor; the rows changed are not reported here.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, u.getAuthority())//
                .addOperations(builder.build())//
                .start();
    }// update()

    /** See {@link #update(Context, Class, File, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File file,
        long newExpirationDate)
    {
        // Passes a null tag, so the stored tag is cleared.
        update(context, subClassOfTempFileProvider, file, Long.valueOf(newExpirationDate), null);
    }// update()

    /** See {@link #update(Context, Class, File, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File file,
        @Nullable CharSequence newTag)
    {
        // Null date keeps the expiration date.
        update(context, subClassOfTempFileProvider, file, (Long) null, newTag);
    }// update()

    /** See {@link #update(Context, Class, File, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull File file,
        @Nullable Long newExpirationDate,
        @Nullable CharSequence newTag)
    {
        // Uses the base TempFileProvider authority.
        update(context, TempFileProvider.class, file, newExpirationDate, newTag);
    }// update()

    /** See {@link #update(Context, Class, File, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull File file,
        long newExpirationDate)
    {
        // Also clears the tag.
        update(context, file, Long.valueOf(newExpirationDate), null);
    }// update()

    /** See {@link #update(Context, Class, File, Long, CharSequence)}. */
    public static void update(@NonNull Context context,
        @NonNull File file,
        @Nullable CharSequence newTag)
    {
        // Keeps the expiration date and replaces the tag.
        update(context, file, (Long) null, newTag);
    }// update()

    /**
     * Deletes a temporary file. This method will delete both file and
     * information.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param file
     *            the file.
     */
    public static void deleteTempFile(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull File file)
    {
        // The file is deleted first and the result is ignored. The row is removed below even if
        // the file could not be deleted or never existed.
        file.delete();
        // Matches by absolute path, so any rows for the same path under this provider are removed
        // together.
        final Uri u = SimpleContract.getContentUri(context, subClassOfTempFileProvider,
                TempFileProvider.TempFiles.class);
        // The path is escaped with sqlEscapeString before being placed in the WHERE clause, so
        // quotes in file names do not break the statement.
        final ContentProviderOperation o = CPOBuilder
                .newDelete(
                        u,
                        TempFileProvider.TempFiles.COLUMN_FILE_PATH + '='
                                + DatabaseUtils.sqlEscapeString(file.getAbsolutePath()))//
                .build();
        // The row delete is handed off through CPOExecutor. The disk file is already gone by the
        // time it runs.
        CPOExecutor.IntentBuilder
                .newBatchOperations(context, null, u.getAuthority())//
                .addOperations(o)//
                .start();
    }// deleteTempFile()

    /** See {@link #deleteTempFile(Context, Class, File)}. */
    public static void deleteTempFile(@NonNull Context context, @NonNull File file)
    {
        // Uses the base TempFileProvider authority.
        deleteTempFile(context, TempFileProvider.class, file);
    }// deleteTempFile()

    /**
     * Deletes a {@link TempFileProvider}'s temporary file. This method will
     * delete both file and information.
     * 
     * @param context
     *            context.
     * @param subClassOfTempFileProvider
     *            unless you're calling this method on your own provider, that
     *            extends {@link TempFileProvider}, you should specify this
     *            param.
     * @param ids
     *            the IDs of the files.
     */
    public static void deleteTempFiles(@NonNull Context context,
        @NonNull Class<? extends TempFileProvider> subClassOfTempFileProvider,
        @NonNull Long... ids)
    {
        // Deletion by ID is delegated entirely to TempFileCleanerService. Both the provider class
        // and the IDs travel in the service intent.
        TempFileCleanerService.IntentBuilder.newCleaner(context)
                .setTempFileProviderClass(subClassOfTempFileProvider).setTempFileIds(ids).start();
    }// deleteTempFiles()

    /** See {@link #deleteTempFiles(Context, Class, Long...)}. */
    public static void deleteTempFiles(@NonNull Context context, @NonNull Long... ids)
    {
        // Uses the base TempFileProvider class.
        deleteTempFiles(context, TempFileProvider.class, ids);
    }// deleteTempFiles()

}
