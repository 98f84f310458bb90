/*
 * Declares the shared image resources a task host offers: ten BitmapPool getters and nine
 * CacheLayers getters, one of each per image kind. Label thumbnails have a pool but no cache
 * getter, and photos pair getSharedPhotoPool with getPhotoCaches.
 */
package unnamed;

/**
 * TaskHost exposing a BitmapPool and the CacheLayers for each kind of image it loads.
 */
public interface EffectProvider extends TaskHost {

	BitmapPool getMoldThumbnailPool();

	BitmapPool getFrameLayerThumbnailPool();

	BitmapPool getDecorLayerThumbnailPool();

	BitmapPool getGridThumbnailPool();

	BitmapPool getLabelThumbnailPool();

	BitmapPool getFrameImagePool();

	BitmapPool getSharedPhotoPool();

	BitmapPool getStickerPool();

	BitmapPool getLabelBackgroundPool();

	BitmapPool getPatternPool();

	CacheLayers getMoldThumbnailCaches();

	CacheLayers getFrameLayerThumbnailCaches();

	CacheLayers getDecorLayerThumbnailCaches();

	CacheLayers getGridThumbnailCaches();

	CacheLayers getFrameImageCaches();

	CacheLayers getPhotoCaches();

	CacheLayers getStickerCaches();

	CacheLayers getLabelBackgroundCaches();

	CacheLayers getPatternCaches();
}
