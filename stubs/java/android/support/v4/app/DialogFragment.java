/* Small replacement of the Android support library's DialogFragment, which can't be had here: its peer is a
 * framework DialogFragment, which makes, shows and dismisses the dialog. */
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    public static final int STYLE_NORMAL = android.app.DialogFragment.STYLE_NORMAL;
    public static final int STYLE_NO_TITLE = android.app.DialogFragment.STYLE_NO_TITLE;
    public static final int STYLE_NO_FRAME = android.app.DialogFragment.STYLE_NO_FRAME;
    public static final int STYLE_NO_INPUT = android.app.DialogFragment.STYLE_NO_INPUT;

    public void setStyle(int style, int theme) {
        peer.setStyle(style, theme);
    }

    public void show(FragmentManager manager, String tag) {
        peer.show(manager.real, tag);
    }

    public void dismiss() {
        peer.dismiss();
    }

    public void dismissAllowingStateLoss() {
        peer.dismissAllowingStateLoss();
    }

    public Dialog getDialog() {
        return peer.getDialog();
    }

    public void setCancelable(boolean cancelable) {
        peer.setCancelable(cancelable);
    }

    public boolean isCancelable() {
        return peer.isCancelable();
    }

    public void setShowsDialog(boolean showsDialog) {
        peer.setShowsDialog(showsDialog);
    }

    public boolean getShowsDialog() {
        return peer.getShowsDialog();
    }

    /** The framework's plain Dialog unless overridden. */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return peer.superCreateDialog(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {}

    /** Called after the framework has removed this fragment for the dismissed dialog. */
    @Override
    public void onDismiss(DialogInterface dialog) {}
}
