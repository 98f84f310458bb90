/*
 * Maps a template package row in the ActiveAndroid table "TemplateAssetPackage", with its base
 * directory, name, banner, download state and progress. Its state constants use the same numbers
 * as AssetPackage's. getAssetList reads the saved TemplateAsset rows whose packageId equals this
 * package's nid, in ascending sort_order.
 */
package com.zalsavel.fuzel.lib.asset;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

import unnamed.FileUtils;

@Table(name = "TemplateAssetPackage")
public class TemplateAssetPackage extends Model {

    /**
     * Values stored in mState. Setters accept any int, so only callers keep the state within these
     * three.
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DOWNLOADED = 2;
    public static final int STATE_FAILED = 3;

    /**
     * A unique nid with REPLACE means saving a package with an existing nid overwrites that row.
     * TemplateAsset rows point here through this value.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    long nid;

    @Column(name = "baseDir")
    String mBaseDirectory;

    @Column(name = "name")
    String mName;

    @Column(name = "basic")
    boolean mIsBasic;

    @Column(name = "miniBanner")
    String mMiniBanner;

    @Column(name = "state")
    int mState;

    /**
     * Stored as given. No range such as 0 to 100 is enforced here.
     */
    @Column(name = "downloadPercent")
    int mDownloadPercent;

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
     * package.json sits directly inside the base directory, as in AssetPackage.
     */
    public String getInfoPath() {
        return FileUtils.joinPath(mBaseDirectory, "package.json");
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

    /**
     * Returns only TemplateAsset rows already saved with packageId set to this nid, ordered by
     * their sort_order column.
     */
    public List<TemplateAsset> getAssetList() {
        return new Select()
                .from(TemplateAsset.class)
                .where("packageId = ?", getNid())
                .orderBy("sort_order ASC")
                .execute();
    }
}
