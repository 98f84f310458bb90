package unnamed;

/**
 * CacheProvider adding five fixed BitmapPool3 slots and lookup by key.
 */
public interface ItemProvider extends CacheProvider {

	BitmapPool3 getPrimary();

	BitmapPool3 getSecondary();

	BitmapPool3 getTertiary();

	BitmapPool3 getQuaternary();

	BitmapPool3 getFallback();
	
	BitmapPool3 findItem(String key);
}
