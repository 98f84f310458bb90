/*
 * Pairs a UriImage with a public selected flag whose starting value the caller chooses.
 */
package unnamed;

import com.zalsavel.fuzel.core.photo.UriImage;

public final class UriImageSelection {
    public UriImage image;
    public boolean selected;

    public UriImageSelection(final UriImage image, final boolean selected) {
        this.image = image;
        this.selected = selected;
    }
}
