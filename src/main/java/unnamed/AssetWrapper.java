/*
 * Wraps a stored Asset so each subclass can stamp its type and name its PDF file.
 */
package unnamed;

import com.zalsavel.fuzel.lib.asset.Asset;

public class AssetWrapper
{
    public Asset asset;

    public AssetWrapper(final Asset asset)
    {
        this.asset = asset;
    }

    public final void setType(final String type)
    {
        asset.setType(type);
    }

    /**
     * Base default with no PDF; each typed subclass overrides it.
     */
    public String getPdfPath()
    {
        return null;
    }
}
