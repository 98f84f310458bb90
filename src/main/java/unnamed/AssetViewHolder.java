/*
 * Lists of header, footer and overlay views for asset pages, each starting empty.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A viewholder for asset pages.
 */
public final class AssetViewHolder {

    /**
     * Copied once at class load, so later changes to FeatureFlags.enabled do not reach it.
     */
    public static final boolean enabled = FeatureFlags.enabled;

    public List<View> headerViews = new ArrayList<>();
    public List<View> footerViews = new ArrayList<>();
    public List<View> overlayViews = new ArrayList<>();
}
