package bratania.android.res.intents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Builds and starts an intent that lets the user write an email in an email app.
 */
public class EmailBuilder
{

    @NonNull
    private final Context context;

    @NonNull
    private final List<String> recipients = new ArrayList<>();

    @Nullable
    private CharSequence subject;

    /**
     * Makes a new builder.
     */
    public EmailBuilder(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Adds recipients' email addresses.
     */
    public <T extends EmailBuilder> T addRecipients(@NonNull final String... recipients) {
        // Duplicates are kept in call order.
        for (final String recipient : recipients) this.recipients.add(recipient);
        // Unchecked cast: the caller's T must match the runtime class, or the call site throws
        // ClassCastException.
        return (T) this;
    }

    /**
     * Sets the subject.
     */
    public <T extends EmailBuilder> T setSubject(@Nullable final CharSequence subject) {
        this.subject = subject;
        return (T) this;
    }

    /**
     * Builds the intent: {@link Intent#ACTION_SENDTO} with a {@code mailto:} URI, so only email apps take it.
     */
    @NonNull
    private Intent build() {
        // The mailto URI has no address, so recipients come from EXTRA_EMAIL. With none added, the
        // array is empty.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts an email app.
     *
     * @return {@code false} if there is no email app.
     */
    public boolean start() {
        try {
            context.startActivity(build());
            return true;
        } catch (ActivityNotFoundException e) {
            // No installed app handles ACTION_SENDTO for mailto.
            return false;
        }
    }
}
