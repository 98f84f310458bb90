package unnamed;

import android.os.Build;

/**
 * Feature switches for thumbnails and the collage list. They are not final, so they can be
 * changed at runtime.
 */
public final class Features {

    /**
     * Off: frame collages render through FuzelThumbnailRenderer, as the other collages do.
     */
    public static boolean directRendering = false;

    /**
     * RelativeLayout.LayoutParams.removeRule needs API level 17.
     */
    public static boolean useLegacyCentering = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * Off: pager image loaders keep a local LRU pool.
     */
    public static boolean skipLocalPool = false;
}
