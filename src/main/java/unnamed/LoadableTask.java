/*
 * Contract for a prioritized photo load task, keyed by page index and size level.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

public interface LoadableTask extends PhotoHolder, UrgencyAware {
    void setPriority(int priority);

    int getPriority();

    int getPageIndex();

    void setPhoto(PhotoItem photo);

    void setSize(ImageRequest size);

    int getSizeLevel();
}
