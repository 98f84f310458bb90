package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

import java.util.List;

public interface LoaderController {

    void loadInto(PhotoItem photoItem, int taskId, int sizeIndex, BitmapContext context, Dimension decorModel);

    void loadBatch(int taskId, List items, Dimension decorModel);

    void cancelRequests(String photoId);

    void release();

    void pause();

    void prefetch(int taskId);

    void resume();

    void unregister(String photoId);

    void trimTo(int i);

    JobListener getConfig();
}
