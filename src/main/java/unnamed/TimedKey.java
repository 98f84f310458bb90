/*
 * Key ordered by its lastUsed time, oldest first. It counts as unused once all of its weakly held
 * CacheKey holders are gone.
 */
package unnamed;

import java.util.Map;
import java.util.WeakHashMap;

public final class TimedKey implements Comparable {

    String key;
    Map<CacheKey, Boolean> holders;
    long lastUsed = 0;

    @Override
    public final int compareTo(Object other) {
        return Long.compare(lastUsed, ((TimedKey) other).lastUsed);
    }

    public TimedKey(String k) {
        this.key = k;
        holders = new WeakHashMap();
        lastUsed = 0;
    }

    public final boolean isUnused() {
        return holders.isEmpty();
    }
}
