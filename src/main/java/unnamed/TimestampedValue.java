package unnamed;

import android.os.SystemClock;

/**
 * A tiny class to hold a value and an associated timestamp. The timestamp represents the creation
 * time of the object.
 *
 * @param <T> The type of the value to store
 */
public final class TimestampedValue<T> {
    public final T value;

    public long timestampMillis;

    public TimestampedValue(T value) {
        this.value = value;
        // Uptime stops during deep sleep, so compare only with other uptimeMillis readings.
        this.timestampMillis = SystemClock.uptimeMillis();
    }
}
