/*
 * Shows a rating dialog with a star bar and defaults the title and buttons unless the caller has
 * already put them in the arguments. It registers itself as the messenger provider, so its own
 * fad7Messenger gets the dialog's button events. On the positive button, four stars or more open a
 * store page and fewer open an email to support. The dialog is dismissed in both cases.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import app.App;
import app.R;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.intents.EmailBuilder;

/**
 * Use this fragment to show the rating dialog.<br>
 * <br>
 * <b>Note: the default messenger provider is {@code this}.</b><br>
 * <br>
 * Default title: "Rate us".
 */
public final class RatingFragment extends BaseFragment implements MessengerProvider<Fad7> {

    private final Go go = App.newGo("RatingFragment");

    private RatingBar ratingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes fad7Messenger the target of the dialog's button messages, which getMessenger
        // returns.
        addMessengerProviderAsSelf();

        // Each default is set only when its argument key is missing, so values set by the caller
        // before showing are kept.
        if (!getArguments().containsKey("fa951140-ccbb-4347-9edb-eb7ceb22469c.TITLE"))
            setTitle(R.string.text__rate_us);
        if (!getArguments().containsKey("fa951140-ccbb-4347-9edb-eb7ceb22469c.POSITIVE_BUTTON_TITLE"))
            setPositiveButton(android.R.string.ok);
        if (!getArguments().containsKey("fa951140-ccbb-4347-9edb-eb7ceb22469c.NEGATIVE_BUTTON_TITLE"))
            setNegativeButton(android.R.string.cancel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Only the first call inflates the layout; later calls return null and keep the existing
        // ratingBar.
        if (ratingBar != null)
            // Views are already created.
            return null;

        View rootView = inflater.inflate(R.layout.fragment__rating, parent, false);
        ratingBar = Views.findById(rootView, R.id.rating_bar);

        return rootView;
    }

    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int taskId, Message msg) {
            super.handleMessage(fad7, taskId, msg);

            // Only the positive button is handled here; other messages get only the base handling.
            switch (msg.what) {
                case Fad7.MSG_POSITIVE:
                    // The threshold is inclusive: 4 or 4.5 stars open the store page, while 3.5
                    // sends an email.
                    if (ratingBar.getRating() >= 4) {
                        // Open the store page.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.freeradioNigeria")));
                        } catch (ActivityNotFoundException e) {
                            // With no app to handle the view intent the error is only logged, and
                            // the dialog is still dismissed below.
                            go.e(e);
                        }
                    } else {
                        // Send email to the support.
                        new EmailBuilder(getContext())
                                .addRecipients(getString(R.string.s__support_email))
                                .setSubject(getString(R.string.app_name))
                                .start();
                    }

                    dismiss();
                    break;
            }
        }
    }.setHost(this));

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return fad7Messenger;
    }
}
