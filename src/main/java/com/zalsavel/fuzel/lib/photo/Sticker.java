/*
 * A clip-art sticker placed by a centre point, a size and a rotation, exposed through the
 * Positionable getters. Its base name uses the asset id when set and the path hash otherwise, and
 * it counts as visible only once pdfPath is non-empty. Every copy method builds a new Sticker
 * through a private constructor that copies fields by hand without the SimpleVectorImage copy
 * constructor. As a result, pdfPath and pageIndex are not carried, and a copy reports not visible
 * until pdfPath is set again.
 */
package com.zalsavel.fuzel.lib.photo;

import android.os.Parcel;
import android.text.TextUtils;

import com.zalsavel.fuzel.core.photo.LocalPhoto;
import com.zalsavel.fuzel.core.photo.PhotoItem;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Positionable;
import unnamed.IdGenerator;
import unnamed.JsonConvertible;

/**
 * Represents a clip-art sticker backed by a vector image.
 */
public class Sticker extends SimpleVectorImage implements Positionable
{
    public int index;

    /**
     * The id-only constructor leaves assetId at 0, so getBaseName falls back to the path hash.
     */
    public Sticker(String id)
    {
        super();
        this.objectId = id;
    }

    /**
     * A new sticker starts at centre (0, 0), 90 by 90 and unrotated, with a random key as imageId.
     */
    public Sticker(String id, int assetId)
    {
        this.objectId = id;
        this.assetId = assetId;
        this.imageId = IdGenerator.nextRandomKey();
        this.centerX = 0;
        this.centerY = 0;
        this.width = 90;
        this.height = 90;
        this.rotation = 0.0;
    }

    /**
     * Create a new instance from an original one.
     */
    private Sticker(Sticker other)
    {
        this.objectId = other.objectId;
        this.assetId = other.assetId;
        this.imageId = other.imageId;
        this.centerX = other.centerX;
        this.centerY = other.centerY;
        this.width = other.width;
        this.height = other.height;
        this.rotation = other.rotation;
        // originalSize is null until the sticker's PDF has been opened.
        this.originalSize = other.originalSize != null ? other.originalSize.copy() : null;

        this.index = other.index;
    }

    @Override
    public final String getBaseName()
    {
        // getPathHash is only needed when cacheName is used. For example, assetId 7 gives
        // sticker_7.
        if (this.assetId == 0) this.getPathHash();
        return String.format("sticker_%s", this.assetId != 0 ? (this.assetId+"") : this.cacheName);
    }

    @Override
    public final boolean isVisible()
    {
        return !TextUtils.isEmpty(this.pdfPath);
    }

    @Override
    public final String getKind()
    {
        return "sticker";
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copySticker();
    }

    public final Sticker copySticker()
    {
        return new Sticker(this);
    }

    @Override
    public final LocalPhoto copyLocalPhoto()
    {
        return this.copySticker();
    }

    @Override
    public final PhotoItem copy()
    {
        return this.copySticker();
    }

    @Override
    public final PdfVectorImage copyPdfVectorImage()
    {
        return this.copySticker();
    }

    @Override
    public final SimpleVectorImage copySimpleVectorImage()
    {
        return this.copySticker();
    }

    @Override
    public final JsonConvertible fromJson(JSONObject data) throws JSONException
    {
        return this.readSticker(data);
    }

    @Override
    public final PhotoItem readJson(JSONObject data) throws JSONException
    {
        return this.readSticker(data);
    }

    public final Sticker readSticker(JSONObject json) throws JSONException
    {
        // The inherited readJson fills the base fields first. imageId is then replaced by
        // objectID, so a read sticker's imageId equals its object id rather than a random key.
        // getString and getInt throw JSONException when a key is missing.
        super.readJson(json);

        this.objectId = json.getString("objectID");
        this.imageId = objectId;
        this.assetId = json.getInt("clipArtAID");

        return this;
    }

    @Override
    public final JSONObject toJson() throws JSONException
    {
        // Starts from the inherited JSON and adds the sticker fields; className is a fixed tag.
        JSONObject data = super.toJson();
        data.put("className", "MHTClipArtSticker");
        data.put("rotation", this.rotation);
        data.put("objectID", this.objectId);
        data.put("clipArtAID", this.assetId);
        return data;
    }

    /**
     * The centre's x.
     */
    @Override
    public final double getPositionX()
    {
        return this.centerX;
    }

    @Override
    public final double getPositionY()
    {
        return this.centerY;
    }

    @Override
    public final double getWidth()
    {
        return this.width;
    }

    @Override
    public final double getHeight()
    {
        return this.height;
    }

    @Override
    public int describeContents()
    {
        // Returning 0 declares that the parcel content holds no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}
