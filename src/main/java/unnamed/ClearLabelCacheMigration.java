/*
 * Migration step that deletes the label cache folder under the SessionConfig.label base.
 */
package unnamed;

import com.zalsavel.fuzel.app.App;

public class ClearLabelCacheMigration extends Migration {

    @Override
    public final void migrate() {
        String label = CacheDirectories.getInstance().getLabelCache(App.getContext(), SessionConfig.label);
        FileUtils.deletePath(label);
    }
}
