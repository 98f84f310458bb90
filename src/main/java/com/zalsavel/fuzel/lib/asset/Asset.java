/*
 * Maps one asset row in the ActiveAndroid table "Assets", holding its package id, position in the
 * package, type, title and resource directory. AssetPackage.parseAssetList builds unsaved
 * instances from a package's package.json. saveBulk writes them in one transaction, and
 * AssetPackage.getAssetList reads them back by package id.
 */
package com.zalsavel.fuzel.lib.asset;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonConvertible;

@Table(name = "Assets")
public class Asset extends Model implements JsonConvertible {

    /**
     * These values match AssetPackage's package type strings, because parseAssetList copies the
     * package's type into each asset instead of reading a type from JSON.
     */
    public static final String ASSET_TYPE_FRAME = "frame";
    public static final String ASSET_TYPE_LABEL = "label";
    public static final String ASSET_TYPE_LAYOUT = "layout";
    public static final String ASSET_TYPE_PATTERN = "pattern";
    public static final String ASSET_TYPE_STICKER = "sticker";
    public static final String ASSET_TYPE_TEMPLATE = "template";

    /**
     * All saves share one transaction. endTransaction in the finally block commits only if
     * setTransactionSuccessful was reached, so an exception from any save discards every row of
     * the list. An empty list commits nothing, and a null list throws inside the try, so the
     * transaction is still ended.
     */
    public static void saveBulk(List<Asset> list) {
        ActiveAndroid.beginTransaction();
        try {
            for (Asset asset : list) {
                asset.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * A unique nid with REPLACE conflict action means saving an asset whose nid already exists
     * overwrites that row instead of failing, so importing the same package again replaces its
     * assets.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    long nid;

    @Column(name = "title")
    String mTitle;

    @Column(name = "type")
    String mType;

    @Column(name = "resDir")
    String mResourceDir;

    /**
     * Holds the owning package's nid, set by AssetPackage.parseAssetList.
     * AssetPackage.getAssetList filters on this column, so a wrong value hides the asset from its
     * package.
     */
    @Column(name = "packageId")
    long mPackageId;

    // Order in package
    @Column(name = "sort_order")
    int mOrder;

    public long getNid() {
        return nid;
    }

    public void setNid(long nid) {
        this.nid = nid;
    }

    public long getPackageId() {
        return mPackageId;
    }

    public void setPackageId(long packageId) {
        mPackageId = packageId;
    }

    public String getResourceDir() {
        return mResourceDir;
    }

    public void setResourceDir(String resourceDir) {
        mResourceDir = resourceDir;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return null;
    }

    @Override
    public JsonConvertible fromJson(JSONObject json) throws JSONException {
        return null;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
