/*
 * Maps one downloadable asset package row in the ActiveAndroid table "AssetPackages", with its
 * base directory, type, download state and progress. parseAssetList reads package.json under the
 * base directory and turns each entry into an unsaved Asset linked to this package. getAssetList
 * queries the Asset table for rows with this package's nid. It returns only assets that were
 * saved, for example through Asset.saveBulk after parsing.
 */
package com.zalsavel.fuzel.lib.asset;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FileUtils;
import unnamed.Logger;

@Table(name = "AssetPackages")
public class AssetPackage extends Model {

    public static final String PACKAGE_TYPE_TEMPLATE = "template";
    public static final String PACKAGE_TYPE_FRAME = "frame";
    public static final String PACKAGE_TYPE_LAYOUT = "layout";
    public static final String PACKAGE_TYPE_STICKER = "sticker";
    public static final String PACKAGE_TYPE_LABEL = "label";
    public static final String PACKAGE_TYPE_PATTERN = "pattern";

    /**
     * Values stored in mState. The class itself never checks that mState holds one of them.
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;
    public static final int STATE_FAILED = 3;

    private static final String TAG = "AssetPackage";

    /**
     * Saving a package whose nid already exists replaces the old row. That nid is also what each
     * Asset stores as its packageId.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    long nid;

    /**
     * Root folder of the package. package.json and one subfolder per asset, named by the asset's
     * nid, are resolved under it.
     */
    @Column(name = "baseDir")
    String mBaseDirectory;

    @Column(name = "type")
    String mType;

    @Column(name = "name")
    String mName;

    @Column(name = "basic")
    boolean mIsBasic;

    @Column(name = "miniBanner")
    String mMiniBanner;

    @Column(name = "state")
    int mState;

    @Column(name = "downloadPercent")
    int mDownloadPercent;

    @Column(name = "trial")
    boolean mIsTrial;

    @Column(name = "localOrder")
    int mLocalOrder;

    @Column(name = "downloadedDate")
    Date mDownloadedDate;

    public long getNid() {
        return nid;
    }

    public void setNid(long nid) {
        this.nid = nid;
    }

    public String getBaseDirectory() {
        return mBaseDirectory;
    }

    public void setBaseDirectory(String baseDirectory) {
        mBaseDirectory = baseDirectory;
    }

    /**
     * Path of package.json inside the base directory, the file parseAssetList reads.
     */
    public String getInfoPath() {
        return FileUtils.joinPath(mBaseDirectory, "package.json");
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isBasic() {
        return mIsBasic;
    }

    public void setBasic(boolean basic) {
        mIsBasic = basic;
    }

    public String getMiniBanner() {
        return mMiniBanner;
    }

    public void setMiniBanner(String miniBanner) {
        mMiniBanner = miniBanner;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    public void setDownloadPercent(int downloadPercent) {
        mDownloadPercent = downloadPercent;
    }

    public Date getDownloadedDate() {
        return mDownloadedDate;
    }

    public void setDownloadedDate(Date downloadedDate) {
        mDownloadedDate = downloadedDate;
    }

    public boolean isTrial() {
        return mIsTrial;
    }

    public void setIsTrial(boolean isTrial) {
        mIsTrial = isTrial;
    }

    public int getLocalOrder() {
        return mLocalOrder;
    }

    public void setLocalOrder(int localOrder) {
        mLocalOrder = localOrder;
    }

    /**
     * The file must hold a JSON array of objects, each with assetID, order and title. A read
     * error, malformed JSON or a missing key is caught and logged, and the method returns null
     * rather than a partial list, so callers must check for null. An empty array gives an empty
     * list.
     */
    public List<Asset> parseAssetList() {
        try {
            String assetsStr = FileUtils.readTextFile(getInfoPath());
            JSONArray json = new JSONArray(assetsStr);
            List<Asset> assets = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject assetJson = json.getJSONObject(i);
                Asset asset = new Asset();
                // getInt gives an int, which is widened to the long nid.
                asset.setNid(assetJson.getInt("assetID"));
                // Links the asset to this package so that getAssetList's packageId filter finds it
                // once saved.
                asset.setPackageId(getNid());
                asset.setOrder(assetJson.getInt("order"));
                asset.setTitle(assetJson.getString("title"));
                // The resource folder is the base directory joined with the asset id as text, so
                // assetID 42 maps to a subfolder named "42".
                String resourceDir = FileUtils.joinPath(getBaseDirectory(), String.valueOf(asset.getNid()));
                asset.setResourceDir(resourceDir);
                // Type comes from the package, not from the JSON entry.
                asset.setType(getType());
                assets.add(asset);
            }
            return assets;
        } catch (Exception e) {
            Logger.logErrorWithException(TAG, "Cannot parse asset list", e);
            return null;
        }
    }

    /**
     * Reads saved Asset rows whose packageId equals this package's nid, in ascending sort_order.
     * Assets that were parsed but never saved do not appear.
     */
    public List<Asset> getAssetList() {
        return new Select()
                .from(Asset.class)
                .where("packageId = ?", getNid())
                .orderBy("sort_order ASC")
                .execute();
    }

}
