package unnamed;

import com.zalsavel.fuzel.core.photo.PhotoItem;

/**
 * Supplies the photo at a position in one slot. A null result makes renderSlotWithSize skip
 * drawing.
 */
public interface PhotoProvider {
    PhotoItem getPhoto(int position);
}
