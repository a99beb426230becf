/* Small replacement of the Android arch lifecycle library's ViewModelProviders, which can't be had here. */
package android.arch.lifecycle;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class ViewModelProviders {

    /** The fragment must be attached to its activity. */
    public static ViewModelProvider of(Fragment fragment) {
        return new ViewModelProvider(fragment.getViewModelStore(),
                new ViewModelProvider.AndroidViewModelFactory(fragment.getActivity().getApplication()));
    }

    public static ViewModelProvider of(FragmentActivity activity) {
        return new ViewModelProvider(activity.getViewModelStore(),
                new ViewModelProvider.AndroidViewModelFactory(activity.getApplication()));
    }
}
