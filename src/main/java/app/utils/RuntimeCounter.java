package app.utils;

import android.os.SystemClock;

import bratania.android.underdogs.NonNull;

/**
 * A runtime counter.
 *
 */
public final class RuntimeCounter
{

    /**
     * -1 means paused or never started; any value of zero or more is the uptime at which the
     * current run began.
     */
    private long startInMillis = -1;

    private long countInMillis = 0;

    /**
     * Starts counting. Note that you may call this when the counter is already started,
     * then nothing happens.
     *
     * @return this instance, for chaining.
     */
    @NonNull
    public RuntimeCounter start()
    {
        // Restarting clears the count, but only while paused; a running counter is left unchanged.
        if (startInMillis < 0)
        {
            startInMillis = SystemClock.uptimeMillis();
            countInMillis = 0;
        }
        return this;
    }

    /**
     * Pauses the counter. Note that you may call this when the counter is paused, then nothing happens.
     *
     * @return this instance, for chaining.
     */
    @NonNull
    public RuntimeCounter pause()
    {
        if (startInMillis >= 0)
        {
            // The elapsed time of the current run is added before marking the counter as paused.
            countInMillis += SystemClock.uptimeMillis() - startInMillis;
            startInMillis = -1;
        }
        return this;
    }

    /**
     * Resumes the counter. Note that you may call this when the counter is already resumed, then
     * nothing will happen. Unlike {@link #start()}, the count so far is kept.
     *
     * @return this instance, for chaining.
     */
    @NonNull
    public RuntimeCounter resume()
    {
        if (startInMillis < 0)
            startInMillis = SystemClock.uptimeMillis();
        return this;
    }

    /**
     * Gets total count so far.
     *
     * @return total count, uses {@link SystemClock#uptimeMillis()} as the unit of measured time.
     */
    public long count()
    {
        // Uptime stops while the device sleeps, so deep-sleep time is not counted.
        return countInMillis + (startInMillis >= 0 ? SystemClock.uptimeMillis() - startInMillis : 0);
    }

}
