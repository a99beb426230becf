package app.widgets;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

import bratania.android.underdogs.NonNull;

/**
 * Extended {@link SearchView}, whose query field is a {@link SearchViewSearchAutoCompleteEx}, so that callers can
 * tell when the input method connects to it.
 */
public class SearchViewEx extends SearchView
{

    public SearchViewEx(Context context)
    {
        super(context);
    }// SearchViewEx()

    public SearchViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }// SearchViewEx()

    public SearchViewEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }// SearchViewEx()

    @Override
    protected SearchAutoComplete onCreateSearchAutoComplete(Context context)
    {
        // The field made here is the one getSearchViewSearchAutoCompleteEx() looks for; another
        // type here would make that method throw.
        return new SearchViewSearchAutoCompleteEx(context);
    }// onCreateSearchAutoComplete()

    /**
     * Gets the query field.
     *
     * @return the query field, which {@link #onCreateSearchAutoComplete(Context)} made.
     */
    @NonNull
    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx()
    {
        // Only direct children are searched; if none of them is the field, the method throws
        // rather than returning null.
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof SearchViewSearchAutoCompleteEx)
                return (SearchViewSearchAutoCompleteEx) getChildAt(i);
        throw new IllegalStateException("No query field");
    }// getSearchViewSearchAutoCompleteEx()

}
