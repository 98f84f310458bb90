package unnamed;

/**
 * CacheProvider adding five fixed BitmapCache slots and lookup by key.
 */
public interface ItemProvider extends CacheProvider {

	BitmapCache getPrimary();

	BitmapCache getSecondary();

	BitmapCache getTertiary();

	BitmapCache getQuaternary();

	BitmapCache getFallback();
	
	BitmapCache findItem(String key);
}
