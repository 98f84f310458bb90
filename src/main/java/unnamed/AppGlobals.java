/*
 * Static holders for the app context and shared image, media and bitmap providers.
 */
package unnamed;

import android.content.Context;

public final class AppGlobals {
    public static Context appContext;
    public static ImageCacheProvider imageSource;
    public static MediaStorage mediaStore;
    public static BitmapPoolProvider resourceLoader;
}
