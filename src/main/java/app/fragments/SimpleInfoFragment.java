/*
 * Fills a simple info layout with an optional background, title, image and description, each read
 * from the fragment arguments under the EXTRA_ keys. onCreateView inflates the layout and keeps
 * the views. onViewCreated then applies each argument: a missing title or description is hidden,
 * and the image becomes invisible when no drawable id is given. Title and description accept
 * either a string resource id or a CharSequence.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;

import bratania.android.fad7.utils.Views;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

public final class SimpleInfoFragment extends BaseFragment {

    @SuppressWarnings({"unused"})
    private static final String CLASSNAME = SimpleInfoFragment.class.getName();

    /**
     * Each key is prefixed with the class name. For the drawable ids, values of 0 or below are
     * treated as absent.
     */
    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_BACKGROUND_DRAWABLE_ID = CLASSNAME + ".BACKGROUND_DRAWABLE_ID";

    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_TITLE_TEXT = CLASSNAME + ".TITLE_TEXT";

    @Param(dataTypes = int.class, type = Param.Type.INPUT)
    public static final String EXTRA_IMAGE_DRAWABLE_ID = CLASSNAME + ".IMAGE_DRAWABLE_ID";

    @Param(dataTypes = {int.class, CharSequence.class}, type = Param.Type.INPUT)
    public static final String EXTRA_DESCRIPTION_TEXT = CLASSNAME + ".DESCRIPTION_TEXT";

    private TextView textTitle, textDescription;
    private ImageView image;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // When shown as a dialog, no view is built unless isUsedForAlertDialog(inflater) holds.
        // Returning null skips onViewCreated.
        if (getShowsDialog() && !isUsedForAlertDialog(inflater)) return null;

        View rootView = inflater.inflate(R.layout.fragment__simple_info, container, false);
        textTitle = Views.findById(rootView, R.id.fragment__simple_info__text__title);
        textDescription = Views.findById(rootView, R.id.fragment__simple_info__text__description);
        image = Views.findById(rootView, R.id.fragment__simple_info__image);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view,
                              final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null here. Bundle.getInt returns 0 for a missing key, so an
        // absent background leaves the view unchanged.
        int resId = getArguments().getInt(EXTRA_BACKGROUND_DRAWABLE_ID);
        if (resId > 0) view.setBackgroundResource(resId);

        Object value = getArguments().get(EXTRA_TITLE_TEXT);
        if (value == null) textTitle.setVisibility(View.GONE);
        else {
            CharSequence seq;
            // An Integer is read as a string resource id. Any other non-null value must be a
            // CharSequence, or the cast throws ClassCastException.
            if (value instanceof Integer) seq = getString((Integer) value);
            else seq = (CharSequence) value;
            textTitle.setText(seq);
            textTitle.setVisibility(View.VISIBLE);
        }

        resId = getArguments().getInt(EXTRA_IMAGE_DRAWABLE_ID);
        // INVISIBLE rather than GONE keeps the image's space in the layout when no drawable is
        // given.
        if (resId > 0) {
            image.setImageResource(resId);
            image.setVisibility(View.VISIBLE);
        } else image.setVisibility(View.INVISIBLE);

        value = getArguments().get(EXTRA_DESCRIPTION_TEXT);
        if (value == null) textDescription.setVisibility(View.GONE);
        else {
            CharSequence seq;
            // Same rule as the title: an Integer is a string resource id, and anything else must
            // be a CharSequence.
            if (value instanceof Integer) seq = getString((Integer) value);
            else seq = (CharSequence) value;
            textDescription.setText(seq);
            textDescription.setVisibility(View.VISIBLE);
        }
    }

}
