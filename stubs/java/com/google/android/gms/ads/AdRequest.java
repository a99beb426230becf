/* Stand-in for Google Mobile Ads' AdRequest, which can't be had here: it only holds the test devices it is given;
 * nothing is sent anywhere. */
package com.google.android.gms.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    private final Set<String> testDevices;

    private AdRequest(final Builder builder) {
        testDevices = new HashSet<>(builder.testDevices);
    }

    /** The host counts as the emulator, so it is a test device when the emulator id was added. */
    public boolean isTestDevice(final Context context) {
        return testDevices.contains(DEVICE_ID_EMULATOR);
    }

    public static final class Builder {

        private final Set<String> testDevices = new HashSet<>();

        public Builder addTestDevice(final String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(final Class<?> adapterClass, final android.os.Bundle extras) {
            // The extras are dropped; the SDK's builder keeps them.
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
