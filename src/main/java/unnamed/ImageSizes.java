/*
 * Supplies pixel sizes for image slots and builds remote image paths that encode a size and a
 * format. Most sizes come from dimension resources, are truncated to whole pixels, and are
 * computed once and then cached behind synchronized getters. Two sizes derive from the screen
 * width instead: a cached square full-width size, and a wide ratio size that is recomputed on
 * every call.
 */
package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;

public final class ImageSizes {

    /**
     * A slash is added only when the base lacks one, so banners/42 and banners/42/ both give
     * banners/42/300x150.png for a 300 by 150 PNG.
     */
    public static String buildImagePath(final String remoteBasePath, int width, int height, ImageFormat format) {
        final StringBuilder stringBuilder = new StringBuilder(remoteBasePath);
        if (!remoteBasePath.endsWith("/")) {
            stringBuilder.append("/");
        }
        stringBuilder.append(width).append("x").append(height).append(".").append(format.extension);
        return stringBuilder.toString();
    }

    /**
     * Each cached size stays null until its getter first runs and never changes after that, so a
     * later configuration change does not refresh it.
     */
    private static SizeF detailImageSize;
    private static SizeF bannerSize;
    private static SizeF mainBannerSize;
    private static SizeF featuredBannerSize;
    private static SizeF subBannerSize;
    private static SizeF fullWidthSize;

    public static synchronized SizeF getDetailImageSize() {
        if (detailImageSize == null) {
            Resources res = App.getContext().getResources();
            float width = res.getDimension(R.dimen.pack_detail_image_width);
            float height = res.getDimension(R.dimen.pack_detail_image_height);
            // getDimension already returns pixels for the current density, and the cast drops the
            // fraction, so 180.75 becomes 180.
            detailImageSize = new SizeF((int) width, (int) height);
        }
        return detailImageSize;
    }

    public static synchronized SizeF getBannerSize() {
        if (bannerSize == null) {
            Resources res = App.getContext().getResources();
            float width = res.getDimension(R.dimen.pack_banner_width);
            float height = res.getDimension(R.dimen.pack_banner_height);
            bannerSize = new SizeF((int) width, (int) height);
        }
        return bannerSize;
    }

    public static synchronized SizeF getMainBannerSize() {
        if (mainBannerSize == null) {
            Resources res = App.getContext().getResources();
            float height = res.getDimension(R.dimen.main_banner_height);
            float width = res.getDimension(R.dimen.main_banner_width);
            mainBannerSize = new SizeF((int) width, (int) height);
        }
        return mainBannerSize;
    }

    public static synchronized SizeF getSubBannerSize() {
        if (subBannerSize == null) {
            Resources res = App.getContext().getResources();
            float width = res.getDimension(R.dimen.sub_banner_image_width);
            float height = res.getDimension(R.dimen.sub_banner_image_height);
            subBannerSize = new SizeF((int) width, (int) height);
        }
        return subBannerSize;
    }

    public static synchronized SizeF getFeaturedBannerSize() {
        if (featuredBannerSize == null) {
            Resources res = App.getContext().getResources();
            float width = res.getDimension(R.dimen.featured_banner_image_width);
            float height = res.getDimension(R.dimen.featured_banner_image_height);
            featuredBannerSize = new SizeF((int) width, (int) height);
        }
        return featuredBannerSize;
    }

    public static synchronized SizeF getFullWidthSize() {
        if (fullWidthSize == null) {
            DisplayMetrics displayMetrics = App.getContext().getResources().getDisplayMetrics();
            // Converts 16dp to pixels and removes it from both sides to form a square. On a
            // 1080-pixel-wide screen with density 3, padding is 48 and the side is 1080 - 96 =
            // 984.
            float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
            float sideLength = displayMetrics.widthPixels - padding * 2;
            fullWidthSize = new SizeF((int) sideLength, (int) sideLength);
        }
        return fullWidthSize;
    }

    public static synchronized SizeF getScreenRatioSize() {
        // No value is cached here. For a width of 1080, height is 1080 * 0.42222223 = 456.0, which
        // truncates to 456.
        DisplayMetrics displayMetrics = App.getContext().getResources().getDisplayMetrics();
        float width = displayMetrics.widthPixels;
        float height = width * 0.42222223f;
        return new SizeF((int) width, (int) height);
    }

    public enum ImageFormat {
        JPG("jpg"),
        PNG("png"),
        WEBP("webp");

        /**
         * The text that buildImagePath appends after the dot.
         */
        String extension;

        ImageFormat(String ext) {
            this.extension = ext;
        }
    }
}
