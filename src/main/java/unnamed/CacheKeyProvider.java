/*
 * Maps a photo to its cache id and cache file, and hashes names.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.io.File;

public interface CacheKeyProvider {
	String getCacheId(PhotoItem photo);

	File getCacheFile(PhotoItem photo);

	String hashCacheId( String name);
}
