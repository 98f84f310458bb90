/*
 * Asset wrapper typed frame; its PDF is frame.pdf in the asset's resource directory.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;

public final class FrameAsset extends AssetWrapper
{
    public FrameAsset(final Asset asset)
    {
        super(asset);
        setType("frame");
    }

    @Override
    public final String getPdfPath()
    {
        return FileUtils.joinPath(asset.getResourceDir(), "frame.pdf");
    }
}
