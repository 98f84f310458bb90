/*
 * Asset wrapper typed label that points to its PDF, its info.json and its fonts.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;

import java.io.File;

public final class LabelAsset extends AssetWrapper
{
    public LabelAsset(final Asset asset)
    {
        super(asset);
        setType("label");
    }

    @Override
    public final String getPdfPath()
    {
        return FileUtils.joinPath(asset.getResourceDir(), "label.pdf");
    }

    public final String getInfoJsonPath()
    {
        return FileUtils.joinPath(asset.getResourceDir(), "info.json");
    }

	/**
	 * Fonts sit in a fonts directory beside the resource directory: the resource directory's
	 * parent, then "fonts/" and the font name.
	 */
	public final String getFontPath(final String fontName)
	{
		return FileUtils.joinPath(new File(asset.getResourceDir()).getParent(), "fonts/" + fontName);
	}
}
