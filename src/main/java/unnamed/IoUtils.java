package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers for streams, sample sizes and state checks.
 */
public final class IoUtils {

    /**
     * Closes the stream if there is one; a failure to close is ignored.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The smallest power of two that is at least n, for n of 1 or more: 3 gives 4, 4 gives 4.
     */
    public static int nextPowerOfTwo(final int n) {
        return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
    }

    /**
     * The largest power of two that is at most n, for n of 1 or more: 5 gives 4, 8 gives 8.
     */
    public static int largestPowerOfTwo(final int n) {
        return Integer.highestOneBit(n);
    }

    /**
     * Throws IllegalStateException when the condition does not hold.
     */
    public static void checkState(final boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }
}
