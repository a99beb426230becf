package bratania.android.fad7.fragments;

import android.app.Application;
import android.arch.lifecycle.ViewModelProviders;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dik.arch.AcuVm;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.fad7.utils.Views;
import bratania.android.res.Ru;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.util.MissingResourceException;

/**
 * Usually used in a pager that you want to control the previous, next, and stuff.
 */
public class CppnFragment extends Fad7 {

  public static final int MSG_PAGE_CHANGED = 0;

  /**
   * Projection used to count all rows.
   */
  @NonNull
  public static final String SQLITE_CMD_COUNT_ALL_ROWS = "COUNT(*)";

  private static final String CLASSNAME = CppnFragment.class.getName();

  //*********************************************************************************************
  //****************************************************** Constants for arguments
  //*********************************************************************************************

  /**
   * Uri to do count, e.g. content://com.myapp/my_table/count .
   */
  @Param(dataTypes = Uri.class,
         type = Param.Type.INPUT,
         required = true)
  public static final String EXTRA_COUNT_URI = CLASSNAME + ".COUNT_URI";

  /**
   * Used when counting the number of items; e.g. SQL WHERE clause. You should call to {@link #setQuerySelection(String)}
   * to get this argument's value set.
   */
  @Param(dataTypes = String.class,
         type = Param.Type.INPUT)
  public static final String EXTRA_QUERY_SELECTION = CLASSNAME + ".QUERY_SELECTION";
  //********************************************************************************************* Constants for arguments

  @Param(dataTypes = int.class,
         type = Param.Type.INPUT)
  public static final String EXTRA_PAGE_SIZE = CLASSNAME + ".PAGE_SIZE";

  @Param(dataTypes = int.class,
         type = Param.Type.OUTPUT)
  public static final String EXTRA_PAGE_COUNT = CLASSNAME + ".PAGE_COUNT";

  @Param(dataTypes = int.class,
         type = Param.Type.OUTPUT)
  public static final String EXTRA_PAGE = CLASSNAME + ".PAGE";

  @Param(dataTypes = int.class,
         type = Param.Type.OUTPUT)
  public static final String EXTRA_OLD_PAGE = CLASSNAME + ".OLD_PAGE";

  public static final int MSG_FIRST_USER = 99;

  protected static final class CounterModel extends AcuVm {
    public CounterModel(Application application) {
      super(application);
    }
  }

  private TextView textInfo;
  private ImageView imagePreviousPage;
  private ImageView imageNextPage;

  private CounterModel counterModel;

  private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final int id = v.getId();

      if (id == R.id.fad7_f5f48ccd__image__previous_page) {
        // -1 means no current page, so Previous does nothing until a page exists.
        final int page = getArguments().getInt(EXTRA_PAGE, -1);
        if (page > 0) {
          updatePages(page - 1, page);
          updateControls();
        }
        return;
      }// previous page

      if (id == R.id.fad7_f5f48ccd__image__next_page) {
        final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
        final int page = getArguments().getInt(EXTRA_PAGE, -1);
        // pageCount > 0 blocks moves when there is nothing to page through; page < pageCount - 1
        // stops at the last page.
        if (pageCount > 0 && page < pageCount - 1) {
          updatePages(page + 1, page);
          updateControls();
        }
        return;
      }// next page
    }// onClick()
  };

  private final View.OnLongClickListener commandViewsOnLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      final int id = v.getId();

      if (id == R.id.fad7_f5f48ccd__image__previous_page) {
        final int page = getArguments().getInt(EXTRA_PAGE, -1);
        if (page > 0) {
          updatePages(0, page);
          updateControls();
        }
        return true;
      }// previous page

      if (id == R.id.fad7_f5f48ccd__image__next_page) {
        final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);
        final int page = getArguments().getInt(EXTRA_PAGE, -1);
        // Long-press on Next jumps to the last page, and long-press on Previous jumps to page 0.
        // Both leave the page unchanged if already there.
        if (pageCount != 0 && page < pageCount - 1) {
          updatePages(pageCount - 1, page);
          updateControls();
        }
        return true;
      }// next page

      // Returning false for other views lets normal long-click handling continue.
      return false;
    }// onLongClick()
  };

  /**
   * Sets the uri used for counting.
   *
   * @param uri uri to count, e.g. content://com.myapp/my_table/count .
   * @param <T> type of this fragment.
   * @return this fragment.
   */
  @NonNull
  public <T extends CppnFragment> T setCountUri(@NonNull Uri uri) {
    getArguments().putParcelable(EXTRA_COUNT_URI, uri);
    return (T) this;
  }

  /**
   * Sets the query selection. This is used when counting the number of items.
   *
   * @param s the string to pass to the uri to do counting, e.g. its SQL WHERE clause.
   * @param <T> type of this fragment.
   * @return this fragment.
   */
  @NonNull
  public <T extends CppnFragment> T setQuerySelection(@NonNull String s) {
    getArguments().putString(EXTRA_QUERY_SELECTION, s);
    return (T) this;
  }// setQuerySelection()

  /**
   * Sets the page size.
   *
   * @param pageSize page size.
   * @param <T> type of this fragment.
   * @return this fragment.
   */
  @NonNull
  public <T extends CppnFragment> T setPageSize(int pageSize) {
    getArguments().putInt(EXTRA_PAGE_SIZE, pageSize);
    return (T) this;
  }// setPageSize()

  /**
   * Applies the theme from {@code R.attr.fad7_f5f48ccd__fragment__cppn__resources}, then starts counting.
   *
   * @param savedInstanceState saved state.
   */
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final int resResources
            = Ru.resolveResourceId(getContext(), R.attr.fad7_f5f48ccd__fragment__cppn__resources);
    // The theme attribute is required. Failing here at creation is better than failing later when
    // the layout is inflated.
    if (resResources == 0)
      throw new MissingResourceException("Missing "
              + "'fad7_f5f48ccd__fragment__cppn__resources' in your theme",
                                         "R.attr",
                                         "fad7_f5f48ccd__fragment__cppn__resources");
    // The style is applied to the theme before onCreateView, so the inflated layout resolves its
    // attributes from it.
    getContext().getTheme().applyStyle(resResources, true);

    counterModel = ViewModelProviders.of(this).get(CounterModel.class);
    // The count query projects only COUNT(*), so changeCursorCount reads the total from column 0
    // of the first row.
    counterModel.cursor.setParams(
            getArguments().getParcelable(EXTRA_COUNT_URI),
            /* Projection: */
            new String[]{SQLITE_CMD_COUNT_ALL_ROWS},
            /* Selection: */
            getArguments().getString(EXTRA_QUERY_SELECTION),
            null,
            null
    ).observe(this, cursor -> changeCursorCount(cursor));

  }// onCreate()

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__cppn,
                                       container,
                                       false);

    imagePreviousPage = Views.findById(view, R.id.fad7_f5f48ccd__image__previous_page);
    imageNextPage = Views.findById(view, R.id.fad7_f5f48ccd__image__next_page);

    textInfo = Views.findById(view, R.id.fad7_f5f48ccd__text__info);

    return view;
  }// onCreateView()

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The root view shares the click listener, but its id matches neither button, so clicks on it
    // do nothing.
    view.setOnClickListener(commandViewsOnClickListener);
    for (View v: new View[]{imagePreviousPage, imageNextPage}) {
      // Both buttons start disabled until the first count arrives and updateControls sets their
      // real state.
      v.setEnabled(false);
      v.setOnClickListener(commandViewsOnClickListener);
      v.setOnLongClickListener(commandViewsOnLongClickListener);
    }//for
  }// onViewCreated()

  /**
   * Runs on every cursor emission from the observed model and rewrites EXTRA_PAGE_COUNT and
   * EXTRA_PAGE. A null cursor or an empty cursor is treated as a count of 0.
   */
  synchronized private void changeCursorCount(@Nullable Cursor newCursor) {
    final int count = newCursor != null && newCursor.moveToFirst()
            ? newCursor.getInt(0)
            : 0;

    // Clamped to at least 1 so the division below never divides by zero, even if a page size of 0
    // or a negative one was set.
    final int pageSize = Math.max(
            1,
            getArguments().getInt(
                    EXTRA_PAGE_SIZE,
                    getResources().getInteger(R.integer.fad7_f5f48ccd__fragment__cppn__default_page_size)));
    // Rounds up so a partial last page counts. For example, 25 rows with a page size of 10 give 3
    // pages, and 0 rows give 0 pages.
    final int pageCount = (int) Math.ceil((float) count / pageSize);
    getArguments().putInt(EXTRA_PAGE_COUNT, pageCount);

    final int oldPage = getArguments().getInt(EXTRA_PAGE, -1);
    //prepare page number
    int page;
    // Page rules: -1 means no pages. A first load (old page -1) starts at page 0. An old page past
    // the end is clamped to the last page after the count shrinks. Otherwise the current page is
    // kept.
    if (pageCount == 0)
      page = -1;
    else if (oldPage == -1)
      page = 0;
    else if (oldPage >= pageCount)
      page = pageCount - 1;
    else
      page = oldPage;
    // MSG_PAGE_CHANGED is sent only on a real change, so a recount that keeps the page sends no
    // message.
    if (page != oldPage)
      updatePages(page, oldPage);

    updateControls();
  }// changeCursorCount()

  /**
   * Changes the current page, then sends message {@link #MSG_PAGE_CHANGED}.
   *
   * @param newPage page to set to {@code getArguments().putInt(#EXTRA_PAGE,newValue)}.
   * @param oldPage the previous page.
   */
  private void updatePages(int newPage, int oldPage) {
    // Both arguments are written before the message is sent, so a handler reading EXTRA_PAGE or
    // EXTRA_OLD_PAGE sees the new values.
    getArguments().putInt(EXTRA_OLD_PAGE, oldPage);
    getArguments().putInt(EXTRA_PAGE, newPage);
    sendMsg(MSG_PAGE_CHANGED, newPage, oldPage);
  }// updatePages()

  private void updateControls() {
    final int page = getArguments().getInt(EXTRA_PAGE, -1);
    final int pageCount = getArguments().getInt(EXTRA_PAGE_COUNT, 0);

    final View view = getView();
    // With no pages the whole view is made invisible rather than gone, so it still keeps its
    // layout space.
    if (pageCount > 0) {
      if (view != null)
        view.setVisibility(View.VISIBLE);

      if (textInfo != null) {
        // Pages are stored zero-based and shown one-based, so page 0 of 3 is shown as 1 of 3.
        textInfo.setText(
                getString(R.string.fad7_f5f48ccd__ptext__x_of_y,
                          page + 1,
                          pageCount));
      }

      if (imagePreviousPage != null)
        imagePreviousPage.setEnabled(page > 0);
      if (imageNextPage != null)
        imageNextPage.setEnabled(page < pageCount - 1);
    } else {
      //hide everything if page count == 0
      if (view != null)
        view.setVisibility(View.INVISIBLE);
    }//if-else
  }// updateControls()

}// CppnFragment
