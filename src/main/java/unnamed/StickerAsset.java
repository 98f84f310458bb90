package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;

public final class StickerAsset extends AssetWrapper
{
	
    public StickerAsset(final Asset asset)
    {
        super(asset);
        // Overwrites the type of the wrapped asset with "sticker".
        setType("sticker");
    }

    @Override
    public final String getPdfPath()
    {
        // Resolves to <resourceDir>/sticker.pdf.
        return FileUtils.joinPath(asset.getResourceDir(), "sticker.pdf");
    }
}
