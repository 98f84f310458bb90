/*
 * A PhotoThumbnailAdapter fixed to cache slot 0 and the preset_item layout. Every other argument
 * passes straight to the parent constructor, so the thumbnail list is built or refreshed there and
 * registered under slot 0.
 */
package unnamed;

import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.lib.photo.thumbnails.LayoutFuzelThumbnail;

import java.util.List;
import java.util.Map;

public final class PresetPhotoAdapter extends PhotoThumbnailAdapter {
    public PresetPhotoAdapter(ImageCacheManager cacheManager,
                              List<LayoutFuzelThumbnail> thumbnails,
                              List<PhotoItem> items,
                              Map<String, PhotoItem> photoItemsById,
                              CollageTemplate selectedItem,
                              TemplatePack settings,
                              TemplateGenerator photoProvider,
                              SizeF thumbnailSize) {
        super(cacheManager, 0, R.layout.preset_item, thumbnails, items, photoItemsById, selectedItem, settings, photoProvider, thumbnailSize);
    }
}
