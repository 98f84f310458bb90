/*
 * Contract through which cache keys register with an owner, leave it, and ask whether their entry
 * is still in use.
 */
package unnamed;

public interface BitmapCacheOwner {
    int entryCount();

    void addEntry(CacheKey vk);

    void removeEntry(CacheKey vk);

    void replaceEntry(CacheKey oldKey, CacheKey newKey);

    boolean isEntryUnused(CacheKey vk);

    void flush();
}
