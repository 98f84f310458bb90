package unnamed;

/**
 * Tracks which keys handed out with cache entries are still in use.
 */
public interface BitmapCacheOwner {
    int entryCount();

    void addEntry(CacheKeys vk);

    void removeEntry(CacheKeys vk);

    void replaceEntry(CacheKeys oldKey, CacheKeys newKey);

    boolean isEntryUnused(CacheKeys vk);

    void flush();
}
