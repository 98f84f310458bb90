/*
 * Asset wrapper typed pattern; its PDF is pattern.pdf in the asset's resource directory.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;

public final class PatternAsset extends AssetWrapper
{
    public PatternAsset(final Asset asset)
    {
        super(asset);
        setType("pattern");
    }

    @Override
    public final String getPdfPath()
    {
        return FileUtils.joinPath(asset.getResourceDir(), "pattern.pdf");
    }
}
