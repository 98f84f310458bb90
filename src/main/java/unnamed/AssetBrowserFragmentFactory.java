/*
 * Builds the asset browser fragment that matches an asset type string and gives it the caller's
 * arguments plus that type. Only "frame", "label", "sticker", "pattern" and "collection" are
 * matched, and "pattern" maps to the fill fragment. Any other type returns null.
 */
package unnamed;

import android.os.Bundle;

import com.zalsavel.fuzel.assetsbrowser.base.BaseAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.collection.CollectionAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.fill.FillAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.frame.FrameAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.label.LabelAssetBrowserDataFragment;
import com.zalsavel.fuzel.assetsbrowser.sticker.StickerAssetBrowserDataFragment;

final public class AssetBrowserFragmentFactory {
    public static BaseAssetBrowserDataFragment createFragment(String assetType, Bundle args) {

        // A non-null bundle is changed in place rather than copied, so the caller's bundle also
        // gains the "asset-type" entry.
        Bundle constructorArgs = args == null ? new Bundle() : args;

        constructorArgs.putString("asset-type", assetType);

        BaseAssetBrowserDataFragment fragment = null;

        // The strings are compared case-sensitively, and a null assetType throws
        // NullPointerException here.
        if (assetType.equals("frame")) {
            fragment = new FrameAssetBrowserDataFragment();
        } else if (assetType.equals("label")) {
            fragment = new LabelAssetBrowserDataFragment();
        } else if (assetType.equals("sticker")) {
            fragment = new StickerAssetBrowserDataFragment();
        } else if (assetType.equals("pattern")) {
            fragment = new FillAssetBrowserDataFragment();
        } else if (assetType.equals("collection")) {
            fragment = new CollectionAssetBrowserDataFragment();
        }

        // Arguments are attached only when a type matched, so the null result for an unknown type
        // carries no bundle.
        if (fragment != null) {
            fragment.setArguments(constructorArgs);
        }

        return fragment;
    }
}
