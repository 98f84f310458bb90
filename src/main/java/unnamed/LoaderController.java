/*
 * Contract for a loader that loads photos into contexts by task id, batches and prefetches,
 * cancels or unregisters by photo id, and pauses, resumes, clears or trims.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

public interface LoaderController {

    void loadInto(PhotoItem photoItem, int taskId, int sizeIndex, BitmapContext context, ImageRequest decorModel);

    void loadBatch(int taskId, List items, ImageRequest decorModel);

    void cancelRequests(String photoId);

    void release();

    void pause();

    void prefetch(int taskId);

    void resume();

    void clear();

    void unregister(String photoId);

    void trimTo(int i);

    TaskHost getConfig();
}
