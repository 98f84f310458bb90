package unnamed;

/**
 * Key-based store of BitmapPool3 items, ints and strings.
 */
public interface DataStore {
	BitmapPool3 getDefault();
	BitmapPool3 getItem(String key);
	void putInt(String key, int value);
	String getString(String label, final int keyId);
	void clear();
	void flush();
}
