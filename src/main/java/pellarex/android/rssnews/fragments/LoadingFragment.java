/*
 * Shows a loading message by inflating a fixed layout, with no state or logic of its own.
 */
package pellarex.android.rssnews.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.R;

import bratania.android.fad7.Fad7;

/**
 * A dumb fragment for showing loading message.
 */
public final class LoadingFragment extends Fad7 {

    /**
     * The view is not attached to the container; the caller adds it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rn__650a8c99__fragment__loading, container, false);
    }

}
