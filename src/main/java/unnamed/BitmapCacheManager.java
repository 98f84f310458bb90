package unnamed;

/**
 * Key-based store of BitmapCache items, ints and strings.
 */
public interface BitmapCacheManager {
	BitmapCache getDefault();
	BitmapCache getItem(String key);
	void putInt(String key, int value);
	String getString(String label, final int keyId);
	void clear();
	void flush();
}
