package app.utils;

import android.content.Context;
import android.os.Bundle;

import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Use this class to work with Google Firebase.
 *
 */
public final class FirebaseAnalytics
{

    private FirebaseAnalytics() {}

    /** Max length of event name. */
    public static final int MAX_LEN__EVENT_NAME = 40;

    /** Max length of param name. */
    public static final int MAX_LEN__PARAM_NAME = 40;

    /** Max length of string param. */
    public static final int MAX_LEN__STRING_PARAM = 100;

    /**
     * Event name: User listened to radio for 1+ minutes.
     */
    public static final String EVENT__USER_LISTENED_TO_RADIO_FOR_1PLUS_MINUTES =
            "user_listened_to_radio_for_1plus_minutes";

    /**
     * Param name: Station name.
     */
    public static final String PARAM__STATION_NAME = "station_name";

    /**
     * Param name: Country code.
     */
    public static final String PARAM__COUNTRY_CODE = "country_code";

    /**
     * Sends the actual event for: User listened to radio for 1+ minutes.
     *
     * @param context     context.
     * @param stationName station name.
     * @see #EVENT__USER_LISTENED_TO_RADIO_FOR_1PLUS_MINUTES
     */
    public static void sendEventUserListenedToRadioFor1PlusMinutes(@NonNull Context context,
                                                                   @Nullable CharSequence stationName)
    {
        String finalStationName = Strings.toString(stationName, true);
        // Names are cut to 40 characters, the value of MAX_LEN__EVENT_NAME, which is below the 100
        // allowed for string params.
        if (finalStationName != null && finalStationName.length() > 40)
            finalStationName = finalStationName.substring(0, 40);

        Bundle args = new Bundle();

        // Add param 'country code'
        //
        args.putString(PARAM__COUNTRY_CODE, AppSettings.getWebServiceCountryCode(context));

        // Add param 'station name'
        //
        if (finalStationName != null)
            args.putString(PARAM__STATION_NAME, finalStationName);

        // The fully qualified name is required because this class has the same simple name as the
        // Firebase one.
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
                .logEvent(EVENT__USER_LISTENED_TO_RADIO_FOR_1PLUS_MINUTES, args);
    }

}
