/*
 * A library pattern image identified by an asset id, with a title and an ordering value. JSON
 * input sets order, title and assetID. Every copy or clone goes through the copy constructor,
 * which delegates to the field constructor. A copy therefore carries only objectId, assetId, title
 * and order, and its pdfPath and pageIndex start unset.
 */
package com.zalsavel.fuzel.lib.photo;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonConvertible;

/**
 * Represents a pattern type SimpleVectorImage.
 */
public class Pattern extends SimpleVectorImage
{
    private int order;
    private String title;

    public Pattern(String objectId, int assetId, String title, int order)
    {
        this.objectId = objectId;
        this.assetId = assetId;
        this.order = order;
        this.title = title;
    }

    public Pattern(Pattern other)
    {
        this(other.objectId, other.assetId, other.title, other.order);
    }

    private Pattern readPattern(JSONObject data) throws JSONException
    {
        // getInt and getString throw JSONException when a key is missing. objectId is left as it
        // was.
        this.order = data.getInt("order");
        this.title = data.getString("title");
        this.assetId = data.getInt("assetID");
        return this;
    }

    @Override
    public String getBaseName()
    {
        // assetId 0 falls back to the path hash in cacheName. For example, assetId 12 gives
        // pattern_12.
        if (this.assetId == 0) this.getPathHash();
        return String.format("pattern_%s", this.assetId != 0 ? (this.assetId+"") : this.cacheName);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copyPattern();
    }

    public final Pattern copyPattern()
    {
        return new Pattern(this);
    }

    @Override
    public final LocalPhoto copyLocalPhoto()
    {
        return this.copyPattern();
    }

    @Override
    public final PhotoItem copy()
    {
        return this.copyPattern();
    }

    @Override
    public final PdfVectorImage copyPdfVectorImage()
    {
        return this.copyPattern();
    }

    @Override
    public final SimpleVectorImage copySimpleVectorImage()
    {
        return this.copyPattern();
    }

    @Override
    public final JsonConvertible fromJson(JSONObject data) throws JSONException
    {
        return this.readPattern(data);
    }

    @Override
    public final PhotoItem readJson(JSONObject data) throws JSONException
    {
        return this.readPattern(data);
    }
}
