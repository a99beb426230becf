package bratania.android.fad7;

import android.os.Messenger;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Gives a {@link Fad7} the {@link Messenger} that receives its result messages.
 *
 * @param <T> the type of the asking object.
 */
public interface MessengerProvider<T> {

    /**
     * Gets the messenger for {@code t}.
     *
     * @param t the asking object.
     * @return the messenger, or {@code null} to receive nothing.
     */
    @Nullable
    Messenger getMessenger(@NonNull T t);

}// MessengerProvider
