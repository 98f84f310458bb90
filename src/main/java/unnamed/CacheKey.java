package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pairs a key string with a weakly held owner. Once the owner is collected, getOwner() returns
 * null.
 */
public final class CacheKey {
    private static AtomicInteger counter = new AtomicInteger(0);

    public String key;
    WeakReference<BitmapCacheOwner> ownerRef;

    /**
     * Create a new unique key for the given base name and register it with the owner.
     */
    public static CacheKey createRegisteredUnique(String key, BitmapCacheOwner owner) {
        // The counter is appended after a '#' separator. For example, base "a" with counter 7
        // gives "a#7".
        return new CacheKey(key + '#' + counter.getAndIncrement(), owner, true);
    }

    /**
     * Create a new unique key for the given base name.
     */
    public static CacheKey createUnique(String key, BitmapCacheOwner owner) {
        return new CacheKey(key + '#' + counter.getAndIncrement(), owner, false);
    }

    /**
     * Create a key with the given name and register it with the owner.
     */
    public static CacheKey createRegistered(String name, BitmapCacheOwner owner) {
        return new CacheKey(name, owner, true);
    }

    private CacheKey(String key, BitmapCacheOwner owner, boolean register) {
        this.key = key;
        this.ownerRef = new WeakReference<BitmapCacheOwner>(owner);

        // Registration happens inside the constructor, so the owner sees the key before the
        // factory method returns.
        if (register) {
            owner.addEntry(this);
        }
    }

    public final BitmapCacheOwner getOwner() {
        return ownerRef != null ? ownerRef.get() : null;
    }
}
