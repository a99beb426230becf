/* Small replacement of the Android support library's SearchView, which can't be had here: a LinearLayout with a
 * search icon (while iconified), the query field (a SearchAutoComplete), a submit button and a close button. It is
 * not the framework's SearchView, because that one's query field is a hidden class that subclasses can't replace;
 * the extra hook onCreateSearchAutoComplete lets a subclass give its own query field. Called members only. */
package android.support.v7.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Unlike the library's view, this one has no public setIconified or isIconified. Its iconified
 * state changes only through setIconifiedByDefault and the search and close buttons.
 */
public class SearchView extends LinearLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public static class SearchAutoComplete extends AutoCompleteTextView {

        public SearchAutoComplete(Context context) {
            super(context);
        }

        public SearchAutoComplete(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public SearchAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
    }

    private final ImageView searchButton;
    private final SearchAutoComplete queryText;
    private final ImageView submitButton;
    private final ImageView closeButton;
    private OnQueryTextListener queryTextListener;
    private OnCloseListener closeListener;
    private boolean iconifiedByDefault = true;
    private boolean iconified = true;
    private boolean submitButtonEnabled;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        searchButton = newButton(android.R.drawable.ic_menu_search);
        queryText = onCreateSearchAutoComplete(context);
        queryText.setSingleLine(true);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(queryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        submitButton = newButton(android.R.drawable.ic_menu_send);
        closeButton = newButton(android.R.drawable.ic_menu_close_clear_cancel);

        searchButton.setOnClickListener(v -> setIconified(false));
        submitButton.setOnClickListener(v -> submit());
        closeButton.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(queryText.getText()))
                queryText.setText("");
            else if (iconifiedByDefault && (closeListener == null || !closeListener.onClose()))
                setIconified(true);
        });
        queryText.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null)
                    queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateViews();
    }

    /** The query field; a subclass may give its own. (Not in the support library's API.) */
    protected SearchAutoComplete onCreateSearchAutoComplete(Context context) {
        return new SearchAutoComplete(context);
    }

    private ImageView newButton(int drawable) {
        final ImageView b = new ImageView(getContext());
        b.setImageResource(drawable);
        addView(b, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return b;
    }

    /**
     * Any non-empty text is submitted, even text made only of spaces, and the listener's return
     * value is ignored. The library skips a query that is blank after trimming, and it uses that
     * return value to decide whether to handle the search itself.
     */
    private void submit() {
        final CharSequence q = queryText.getText();
        if (!TextUtils.isEmpty(q) && queryTextListener != null)
            queryTextListener.onQueryTextSubmit(q.toString());
    }

    private void setIconified(boolean iconify) {
        iconified = iconify;
        updateViews();
        if (!iconify)
            queryText.requestFocus();
    }

    private void updateViews() {
        searchButton.setVisibility(iconified ? VISIBLE : GONE);
        queryText.setVisibility(iconified ? GONE : VISIBLE);
        submitButton.setVisibility(!iconified && submitButtonEnabled ? VISIBLE : GONE);
        closeButton.setVisibility(iconified ? GONE : VISIBLE);
    }

    public void setIconifiedByDefault(boolean iconified) {
        iconifiedByDefault = iconified;
        setIconified(iconified);
    }

    public void setSubmitButtonEnabled(boolean enabled) {
        submitButtonEnabled = enabled;
        updateViews();
    }

    /** This replacement shows no suggestions, so there is nothing to refine. */
    public void setQueryRefinementEnabled(boolean enable) {
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public CharSequence getQuery() {
        return queryText.getText();
    }

    public void setQuery(CharSequence query, boolean submit) {
        queryText.setText(query);
        if (query != null)
            queryText.setSelection(queryText.length());
        if (submit)
            submit();
    }
}
