package com.zalsavel.fuzel.store.data;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.zalsavel.fuzel.lib.asset.AssetPackage;

import unnamed.ParseHelper;

/**
 * A store package. Getters read fixed Parse keys of this remote class; the purchase, trial,
 * discount and download state below is local to this instance and is never saved to Parse.
 */
@ParseClassName("PFPackage")
public class PFPackage extends ParseObject {

    private AssetPackage localPackage;
    private boolean purchased;
    private boolean faked;
    private boolean discounted;
    private int discountPrice;
    private int bonusCredit;

    public int getPackageId() {
        return getInt("packageID");
    }

    /**
     * One of the AssetPackage types: "sticker", "label", "frame", "pattern" or "collection".
     */
    public String getType() {
        return getString("packageType");
    }

    public String getName() {
        return ParseHelper.getLocalizedString(this, "packageName");
    }

    public String getDescription() {
        return ParseHelper.getLocalizedString(this, "packageDescription");
    }

    /**
     * Image URL of the small banner; the faked color package holds an fzasset:// path here.
     */
    public String getMiniBanner() {
        return getString("packageMiniBanner");
    }

    /**
     * Image URL of the large banner shown on the package page.
     */
    public String getDetailUrl() {
        return getString("packageDetail");
    }

    /**
     * URL of the package zip (the "packageFile" Parse file), or null when the package has none.
     */
    public String getPackageUrl() {
        ParseFile file = getParseFile("packageFile");
        return file == null ? null : file.getUrl();
    }

    /**
     * Price in credits; 0 is free.
     */
    public int getPrice() {
        return getInt("packagePrice");
    }

    public int getWeight() {
        return getInt("packageWeight");
    }

    /**
     * True for packages that ship with the app (stored as basic packages).
     */
    public boolean isEmbedded() {
        return getBoolean("packageEmbedded");
    }

    public boolean isInBeta() {
        return getBoolean("inBeta");
    }

    public boolean isNew() {
        return getBoolean("packageNew");
    }

    public boolean isFree() {
        return getPrice() == 0;
    }

    public boolean isSupportedByLanguageOrCountry() {
        return ParseHelper.matchesTargets(this.<String>getList("supportedLanguages"),
                this.<String>getList("exclusiveCountries"));
    }

    public AssetPackage getLocalPackage() {
        return localPackage;
    }

    public void setLocalPackage(AssetPackage localPackage) {
        this.localPackage = localPackage;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    /**
     * A faked package is made on the device (the color palette) and has no store entry.
     */
    public boolean isFaked() {
        return faked;
    }

    public void setFaked(boolean faked) {
        this.faked = faked;
    }

    public boolean isDiscounted() {
        return discounted;
    }

    public void setDiscounted(boolean discounted) {
        this.discounted = discounted;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(int discountPrice) {
        this.discountPrice = discountPrice;
    }

    public void setBonusCredit(int bonusCredit) {
        this.bonusCredit = bonusCredit;
    }

    public boolean isDownloading() {
        return localPackage != null && localPackage.getState() == AssetPackage.STATE_DOWNLOADING;
    }

    public boolean isDownloaded() {
        return localPackage != null && localPackage.getState() == AssetPackage.STATE_DOWNLOADED;
    }

    public boolean isDownloadFailed() {
        return localPackage != null && localPackage.getState() == AssetPackage.STATE_FAILED;
    }

    /**
     * True when the local copy was downloaded as a trial.
     */
    public boolean isTrial() {
        return localPackage != null && localPackage.isTrial();
    }
}
