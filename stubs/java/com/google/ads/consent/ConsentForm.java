/* Stand-in for the Google Consent SDK's ConsentForm, which can't be had here: it shows nothing; loading tells the
 * listener onConsentFormLoaded, and showing opens and closes the form with the answer a test has set with
 * setAnswerForTests (default UNKNOWN), all on the main looper. */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public final class ConsentForm {

    private static volatile ConsentStatus answerForTests = ConsentStatus.UNKNOWN;

    /** Test-only: the status the form closes with. No main code calls this. */
    public static void setAnswerForTests(final ConsentStatus status) {
        answerForTests = status;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConsentFormListener listener;

    private ConsentForm(final Builder builder) {
        listener = builder.listener;
    }

    public void load() {
        handler.post(() -> {
            if (listener != null)
                listener.onConsentFormLoaded();
        });
    }

    /**
     * Shows no dialog: opens and closes at once with the test answer, where the SDK waits for the
     * user.
     */
    public void show() {
        final ConsentStatus answer = answerForTests;
        handler.post(() -> {
            if (listener != null) {
                listener.onConsentFormOpened();
                listener.onConsentFormClosed(answer, false);
            }
        });
    }

    public static final class Builder {

        private ConsentFormListener listener;

        public Builder(final Context context, final URL privacyPolicyUrl) {
        }

        public Builder withListener(final ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
