/*
 * Dialog fragment that lets the user pick a time on a 12-hour TimePicker and reports it as epoch
 * milliseconds on today's date. The instance initializer sets the default title and the OK and
 * cancel buttons. onCreateView builds the picker once, and getLongValue reads it back, returning 0
 * before the picker exists.
 */
package app.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.R;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;

public class TimePickerDialog extends BaseFragment {

    public static final int ID_VALUE_TIME_IN_MILLIS = 0;

    private TimePicker timePicker;

    {
        // The default title is set only when the arguments carry no title under that key. The
        // buttons send Fad7's positive and negative messages.
        if (!getArguments().containsKey("fa951140-ccbb-4347-9edb-eb7ceb22469c.TITLE")) setTitle(R.string.text__set_time);
        setPositiveButton(android.R.string.ok, Message.obtain(null, Fad7.MSG_POSITIVE));
        setNegativeButton(android.R.string.cancel, Message.obtain(null, Fad7.MSG_NEGATIVE));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The picker is created once per instance, and later calls return null.
        if (timePicker != null) return null;

        timePicker = new TimePicker(inflater.getContext());
        timePicker.setIs24HourView(false);

        return timePicker;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public long getLongValue(int id) {
        switch (id) {
            case ID_VALUE_TIME_IN_MILLIS:
                if (timePicker == null) return 0l;

                // Starts from the current date and time, zeroes seconds and milliseconds, then
                // sets the chosen hour and minute. Picking 7:45 PM gives today at 19:45:00.000 in
                // the default time zone.
                Calendar c = Calendar.getInstance();
                for (int f : new int[]{Calendar.MILLISECOND, Calendar.SECOND})
                    c.set(f, 0);
                // From Android M the code calls getMinute and getHour; older versions use
                // getCurrentMinute and getCurrentHour.
                c.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute()
                        : timePicker.getCurrentMinute());
                c.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour()
                        : timePicker.getCurrentHour());

                return c.getTimeInMillis();

            default:
                // Other ids are left to BaseFragment.
                return super.getLongValue(id);
        }
    }
}
