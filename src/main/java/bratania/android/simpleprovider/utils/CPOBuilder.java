/*
 * Static shortcuts that return ContentProviderOperation builders for insert, update and delete on
 * a URI, plus an empty mutable list to collect operations; callers finish each builder with
 * build() and add the result to the list.
 */
package bratania.android.simpleprovider.utils;

import android.content.ContentProviderOperation;
import android.net.Uri;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;

/**
 * Shortcuts for building {@link ContentProviderOperation}s.
 */
public final class CPOBuilder
{

  @NonNull
  public static ArrayList<ContentProviderOperation> newOperations()
  {
    return new ArrayList<ContentProviderOperation>();
  }// newOperations()

  @NonNull
  public static ContentProviderOperation.Builder newInsert(@NonNull Uri uri)
  {
    return ContentProviderOperation.newInsert(uri);
  }// newInsert()

  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri)
  {
    return ContentProviderOperation.newUpdate(uri);
  }// newUpdate()

  @NonNull
  public static ContentProviderOperation.Builder newUpdate(@NonNull Uri uri, @Nullable String selection)
  {
    // The selection is passed with no arguments, so any values must already be written into it,
    // quoted, for example with SQLite.escape.
    return ContentProviderOperation.newUpdate(uri).withSelection(selection, null);
  }// newUpdate()

  @NonNull
  public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri)
  {
    return ContentProviderOperation.newDelete(uri);
  }// newDelete()

  @NonNull
  public static ContentProviderOperation.Builder newDelete(@NonNull Uri uri, @Nullable String selection)
  {
    return ContentProviderOperation.newDelete(uri).withSelection(selection, null);
  }// newDelete()

  /**
   * Private, so the class is never instantiated.
   */
  private CPOBuilder()
  {}

}
