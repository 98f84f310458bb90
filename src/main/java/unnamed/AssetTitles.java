package unnamed;

import android.text.TextUtils;

import com.zalsavel.common.app.BaseNABApp;
import com.zalsavel.fuzel.app.R;

import java.util.Locale;

/**
 * Titles of the asset types ("frame", "sticker", "label", "pattern", "collection") for toolbars,
 * section headers and download notifications.
 */
public final class AssetTitles {

    /**
     * The localized plural title of an asset type, e.g. "Stickers" for "sticker". A type without
     * its own title is shown capitalized; null stays null.
     */
    public static String getTitle(String assetType) {
        int resId;
        if ("frame".equals(assetType)) {
            resId = R.string.frames;
        } else if ("sticker".equals(assetType)) {
            resId = R.string.stickers;
        } else if ("label".equals(assetType)) {
            resId = R.string.labels;
        } else if ("pattern".equals(assetType)) {
            resId = R.string.patterns;
        } else {
            return capitalize(assetType);
        }
        return BaseNABApp.getAppContext().getString(resId);
    }

    /**
     * The name of a package's type in texts such as "Stickers - Pack name": its localized title.
     */
    public static String getTypeName(String packageType) {
        return getTitle(packageType);
    }

    /**
     * A localized title as a section header shows it: upper-case in the current locale.
     */
    public static String format(String title) {
        return title == null ? null : title.toUpperCase(Locale.getDefault());
    }

    /**
     * The text with its first letter in upper case: "name" gives "Name".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
