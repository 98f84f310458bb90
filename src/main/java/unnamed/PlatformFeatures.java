package unnamed;

import android.os.Build;

/**
 * Platform switches for the bitmap pools, decoders and mold views, read from the running API
 * level once at class load. The pool switches are not final, so they can be changed at runtime.
 */
public final class PlatformFeatures {

    /**
     * BitmapFactory.Options.inMutable exists from Honeycomb.
     */
    public static final boolean atLeastHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /**
     * From KitKat a reused bitmap may be larger than the decoded one and can be reconfigured.
     */
    public static final boolean atLeastKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    public static final boolean beforeKitKat = !atLeastKitKat;

    /**
     * Before KitKat a pooled bitmap is reused only at exactly the requested size.
     */
    public static boolean exactSizeMatch = beforeKitKat;

    /**
     * Bitmap.reconfigure needs KitKat; before it a bitmap of the wrong size is not reused.
     */
    public static boolean reconfigureDisabled = beforeKitKat;

    /**
     * A decode with down-sampling may reuse a pooled bitmap from KitKat on.
     */
    public static boolean reuseBitmaps = atLeastKitKat;

    /**
     * Without Bitmap.reconfigure a mold's buffer bitmap is only ever grown.
     */
    public static boolean reuseBuffers = beforeKitKat;

    /**
     * View.setLayerPaint needs API level 17.
     */
    public static final boolean layerPaintSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    public static boolean layerPaintEnabled = layerPaintSupported;

    /**
     * ViewUtils.initReflection looks up View's display-list members, which only releases before
     * Lollipop have.
     */
    public static boolean reflectionEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    /**
     * Pooling is on unless one of these is set.
     */
    public static boolean useSimplePool = false;

    public static boolean poolingDisabled = false;

    public static boolean disableBitmapPool = false;

    public static boolean disableLocalPool = false;
}
