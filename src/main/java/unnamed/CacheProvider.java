/*
 * Names a cache's directory and file suffix, and supplies a default cache or one picked by size
 * and thumbnail size.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.LocalThumbnail;

public interface CacheProvider {
    String getDirectoryName();

    String getFileSuffix();

    BitmapCache getDefaultCache();

    BitmapCache getCacheFor(SizeF width, LocalThumbnail.Size thumbSize);
}
