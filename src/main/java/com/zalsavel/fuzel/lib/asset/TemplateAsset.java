/*
 * Maps one template asset row in the ActiveAndroid table "TemplateAsset".
 * TemplateAssetPackage.getAssetList finds these rows by packageId and sort_order, and the layout
 * and info file paths are derived from the resource directory.
 */
package com.zalsavel.fuzel.lib.asset;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import unnamed.FileUtils;

@Table(name = "TemplateAsset")
public class TemplateAsset extends Model {

    /**
     * Saving an existing nid replaces its row instead of failing.
     */
    @Column(name = "nid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    long nid;

    /**
     * Must equal the owning TemplateAssetPackage's nid, or that package's getAssetList query will
     * not return this asset.
     */
    @Column(name = "packageId")
    long mPackageId;

    @Column(name = "title")
    String mTitle;

    // Order in package
    @Column(name = "sort_order")
    int mOrder;

    @Column(name = "resDir")
    String mResourceDir;

    /**
     * The resource directory must be set first, since this path is built from it, pointing to
     * layoutFuzels/layoutFuzel.json.
     */
    public String getAssetPath() {
        return FileUtils.joinPath(getResourceDir(), "layoutFuzels/layoutFuzel.json");
    }

    /**
     * Path of template.json under the same resource directory.
     */
    public String getInfoPath() {
        return FileUtils.joinPath(getResourceDir(), "template.json");
    }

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
