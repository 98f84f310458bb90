/*
 * Declares database access, lookup and removal of fuzels by id.
 */
package unnamed;

public interface FuzelStore {
	public ImageCacheManager getDatabase();

	public ImageCacheManager findFuzel(String id);

	public void removeFuzel(String id);
}
