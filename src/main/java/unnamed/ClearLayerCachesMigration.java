/*
 * Migration step that deletes the frame, frame layer, sticker and label caches under the
 * SessionConfig.label base.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;

public class ClearLayerCachesMigration extends Migration {

    @Override
    public final void migrate() {
        String frame = CacheDirectories.getInstance().getFrameCache(App.getContext(), SessionConfig.label);
        String frameLayer = CacheDirectories.getInstance().getFrameLayerCache(App.getContext(), SessionConfig.label);
        String sticker = CacheDirectories.getInstance().getStickerCache(App.getContext(), SessionConfig.label);
        String label = CacheDirectories.getInstance().getLabelCache(App.getContext(), SessionConfig.label);

        // Each getter above creates its folder if it is absent, so all four paths exist by the
        // time they are deleted.
        FileUtils.deletePath(frame);
        FileUtils.deletePath(frameLayer);
        FileUtils.deletePath(sticker);
        FileUtils.deletePath(label);
    }
}
