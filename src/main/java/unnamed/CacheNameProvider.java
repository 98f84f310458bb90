/*
 * Supplies the key prefix, directory name and file suffix that name a cache.
 */
package unnamed;

public interface CacheNameProvider {
	String getKeyPrefix();

	String getDirectoryName();

	String getFileSuffix();

}
