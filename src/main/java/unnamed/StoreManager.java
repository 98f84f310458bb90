/*
 * Holds the app's shared store state and coordinates loading, ordering, downloading, deleting and
 * purchasing of content packages. LoadStoreDataTask runs in the background and decides for each
 * section (achievements, banners, notifications, promotions, packages) whether server cache times
 * mark the local copy as stale. It refreshes stale sections from Parse and otherwise reloads them
 * from local storage, then publishes the package and banner lists into the packages and
 * homeBanners fields and posts a result event. The loading field is set when that task starts and
 * cleared when it finishes, so loadStoreData and deletePackages refuse new work while a load runs.
 * Instance lookups such as getPackageById and hasPaidItems read the packages field and so depend
 * on a completed load, while the static list helpers read UserPackageManager and order their
 * results through sortPackages. The other background tasks report back through DeleteCallback or
 * events posted on the app event bus.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.lib.asset.Asset;
import com.zalsavel.fuzel.lib.asset.AssetPackage;
import com.zalsavel.fuzel.lib.photo.Sticker;
import com.zalsavel.fuzel.services.FuzelBackgroundService;
import com.zalsavel.fuzel.store.data.Notification;
import com.zalsavel.fuzel.store.data.PFHomeBanner;
import com.zalsavel.fuzel.store.data.PFNotification;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.zalsavel.fuzel.store.data.PFPromotion;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Instances come only from getInstance, since the constructor is private; the instance fields
 * below are written by LoadStoreDataTask and read by the lookup methods.
 */
public final class StoreManager {
    /**
     * Read once from StoreDebug when the class loads. It gates most debug logging here, though
     * some error logs, such as failed package list downloads, are written regardless.
     */
    public static final boolean DEBUG = StoreDebug.debugEnabled;

    /**
     * Store package list published by LoadStoreDataTask.onSuccess from UserPackageManager's map,
     * with promotion discounts applied. It is null before the first load completes and whenever
     * that manager has no map; getPackageById iterates it without a null check.
     */
    public List<PFPackage> packages;
    /**
     * Banners copied from BannerManager and sorted with BannerManager.BY_WEIGHT in
     * LoadStoreDataTask.onSuccess; null when that manager holds none.
     */
    public List<PFHomeBanner> homeBanners;
    /**
     * True from LoadStoreDataTask.onPreExecute until its notifyDone; while it is set,
     * loadStoreData and deletePackages reject requests.
     */
    public boolean loading;

    /**
     * Monitor for the first creation of instance in getInstance.
     */
    private static final Object lock = new Object();
    private static StoreManager instance;
    public static StoreManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // Second check inside the lock: a thread that waited here while another thread
                // created the instance finds it set and does not replace it.
                if (instance == null) {
                    instance = new StoreManager();
                }
            }
        }

        return instance;
    }

    // Orders packages by their weight
    private static final Comparator<PFPackage> WEIGHT_COMPARATOR = new Comparator<PFPackage>() {
        @Override
        public int compare(PFPackage p1, PFPackage p2) {
            // Ascending weight. Example: weights 10 and 25 give 10 - 25 = -15, so the weight-10
            // package sorts first.
            return p1.getWeight() - p2.getWeight();
        }
    };
    
    /**
     * Used only for the locally available group in sortPackages. Faked packages move ahead of real
     * ones; otherwise packages compare by the local order of their AssetPackage. A package without
     * a local record gets Integer.MAX_VALUE, so it sorts after every package that has one.
     * Example: local orders 3 and 7 give 3 - 7 = -4, keeping the order-3 package first.
     */
    private static final Comparator<PFPackage> LOCAL_ORDER_COMPARATOR = 
            new Comparator<PFPackage>() {
        @Override
        public int compare(PFPackage p1, PFPackage p2) {
            // A faked second argument returns 1, which places the first argument after it; the
            // next branch mirrors this, so faked packages come before non-faked ones.
            if (p2.isFaked()) {
                return 1;
            } else if (p1.isFaked()) {
                return -1;
            }

            AssetPackage localP1 = p1.getLocalPackage();
            int p1Order;
            if (localP1 != null) {
                p1Order = localP1.getLocalOrder();
            } else {
                p1Order = Integer.MAX_VALUE;
            }

            AssetPackage localP2 = p2.getLocalPackage();
            int p2Order;
            if (localP2 != null) {
                p2Order = localP2.getLocalOrder();
            } else {
                p2Order = Integer.MAX_VALUE;
            }

            return p1Order - p2Order;
        }
    };

    /**
     * Private so that getInstance is the only way to reach the shared store state.
     */
    private StoreManager() {}

    /**
     * Synchronise store data
     * @param flags what data type need to be sync
     * @param cleanCache reload cache times from server
     * @param forceRefresh refresh data from server now
     * @return true if syncing is started, false if data is loading now
     */
    public boolean loadStoreData(int flags, boolean cleanCache, boolean forceRefresh) {
        // The flag is set only once the task's onPreExecute runs and is cleared in its notifyDone,
        // so it reflects a load that has already begun. A rejected call starts nothing and returns
        // false.
        if (loading) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "StoreManager", "Data is loading. Abort loading request!");
            }
            return false;
        } else {
            // The arguments travel as an Object array and are unpacked by position in
            // LoadStoreDataTask.runInBackground: flags, then cleanCache, then forceRefresh. This
            // order must match the one used there.
            new LoadStoreDataTask().executeCompat(flags, cleanCache, forceRefresh);
            return true;
        }
    }

    /**
     * Clear user cache time and remove store notifications
     */
    public static void removeStoreNotifications() {
        CacheTimestamps.getInstance().clearUserCacheTime();

        NotificationStore noteManager = NotificationStore.getInstance();
        if (noteManager.notifications != null) {
            // Matches are collected first and removed afterwards in one removeAll, because
            // removing from the list inside a for-each loop over it would throw
            // ConcurrentModificationException.
            List<Notification> removedList = new ArrayList<Notification>();
            for (Notification n : noteManager.notifications) {
                // Only notifications whose type is exactly "STORE" are removed from memory; all
                // others stay.
                if (n.getType().equals("STORE")) {
                    removedList.add(n);
                }
            }

            noteManager.notifications.removeAll(removedList);
        }

        // The in-memory list is trimmed right away on the calling thread, while a background task
        // deletes the stored copies afterwards.
        new NotificationStore.DeleteStoreNotificationsTask().executeCompat();
    }

    /**
     * Get purchased package list
     * @return a list of non-trial purchased packages. Ordered by default order
     */
    public static List<PFPackage> getPurchasedPackages() {
        UserPackageManager packageManager = UserPackageManager.getInstance();
        List<PFPackage> packages = null;
        // Reads UserPackageManager rather than the packages field, so this works even before
        // LoadStoreDataTask.onSuccess copies the list. When that manager has no map, the null
        // passes through sortPackages and is returned.
        if (packageManager.packagesById != null) {
            packages = new ArrayList<>();
            for (PFPackage p : packageManager.packagesById.values()) {
                if (p.isPurchased()) {
                    packages.add(p);
                }
            }
        }
        return sortPackages(packages);
    }

    /**
     * Get list of packages with specific IDs. Unknown IDs are skipped
     * @return a list of specified packages, sorted by default order
     */
    public static List<PFPackage> getPackagesByIds(List<Integer> packageIds) {
        UserPackageManager packageManager = UserPackageManager.getInstance();
        List<PFPackage> packages = null;
        if (packageManager.packagesById != null) {
            packages = new ArrayList<>();

            // Each ID is looked up once per occurrence, so a duplicate ID adds the same package
            // twice. The input order is lost because sortPackages regroups the result.
            for (Integer packageId : packageIds) {
                PFPackage pkg = packageManager.packagesById.get(packageId);
                if (pkg != null) {
                    packages.add(pkg);
                }
            }
        }
        return sortPackages(packages);
    }

    /**
     * Returns free packages that are not yet downloaded, in sortPackages order, or null when
     * UserPackageManager has no package map. Example: a free package already on the device is
     * skipped, while a free one not yet downloaded is kept.
     */
    public static List<PFPackage> getFreePackages() {
        UserPackageManager packageManager = UserPackageManager.getInstance();
        List<PFPackage> packages = null;
        if (packageManager.packagesById != null) {
            packages = new ArrayList<>();
            for (PFPackage p : packageManager.packagesById.values()) {
                if (p.isFree() && !p.isDownloaded()) {
                    packages.add(p);
                }
            }
        }
        return sortPackages(packages);
    }

    /**
     * Sort package list. Locally available packages come first, then purchased, free,
     * discounted, beta and the remaining packages. Local packages are ordered by their local
     * order, the other groups by weight
     * @param srcList source list of packages
     * @return sorted list, or null if source list is null
     */
    public static List<PFPackage> sortPackages(List<PFPackage> srcList) {
        // A null source yields null rather than an empty list; the three list getters above rely
        // on this to pass a missing package map through.
        if (srcList == null) {
            return null;
        }

        List<PFPackage> localAvailablePackages = new ArrayList<>();
        List<PFPackage> freePackages = new ArrayList<>();
        List<PFPackage> promotionPackages = new ArrayList<>();
        List<PFPackage> purchasedPackages = new ArrayList<>();
        List<PFPackage> hiddenPackages = new ArrayList<>();
        List<PFPackage> premiumPackages = new ArrayList<>();

        // Each package goes into exactly one group, chosen by the first test in this chain that
        // matches. A purchased package that AssetRepository also holds therefore lands in the
        // local group, not the purchased one. Null entries are skipped, so the result can be
        // shorter than the source.
        for (PFPackage p : srcList) {
            if (p == null) {
                continue;
            }
            AssetRepository assetRepository = AssetRepository.getInstance();
            // Presence in AssetRepository alone decides the local group, whatever the package's
            // own flags say.
            if (assetRepository.hasPackage(p.getPackageId())) {
                localAvailablePackages.add(p);
            } else if (p.isPurchased()) {
                purchasedPackages.add(p);
            } else if (p.isFree()) {
                freePackages.add(p);
            } else if (p.isDiscounted()) {
                promotionPackages.add(p);
            } else if (p.isInBeta()) {
                hiddenPackages.add(p);
            } else {
                premiumPackages.add(p);
            }
        }

        // Comparable by priority
        Collections.sort(promotionPackages, WEIGHT_COMPARATOR);
        // Each group is sorted on its own, so the order of these sort calls has no effect; only
        // the order of the addAll calls below sets the overall sequence.
        Collections.sort(freePackages, WEIGHT_COMPARATOR);
        Collections.sort(localAvailablePackages, LOCAL_ORDER_COMPARATOR);
        Collections.sort(purchasedPackages, WEIGHT_COMPARATOR);
        Collections.sort(hiddenPackages, WEIGHT_COMPARATOR);
        Collections.sort(premiumPackages, WEIGHT_COMPARATOR);

        // The source size is an upper bound, because skipped nulls can only make the merged list
        // smaller.
        List<PFPackage> mergePackages = new ArrayList<>(srcList.size());
        // Example: a free package of weight 5, a purchased package of weight 9 and a package found
        // in AssetRepository come out as local, purchased, free.
        mergePackages.addAll(localAvailablePackages);
        mergePackages.addAll(purchasedPackages);
        mergePackages.addAll(freePackages);
        mergePackages.addAll(promotionPackages);
        mergePackages.addAll(hiddenPackages);
        mergePackages.addAll(premiumPackages);

        return mergePackages;
    }

    /**
     * Check if promotion is active for specific package
     */
    public static boolean isActivePackage(int packageId) {
        // True only when a promotion is active and its promotionId equals the given ID; with no
        // active promotion the result is false.
        PromotionManager promotionManager = PromotionManager.getInstance();
        return promotionManager.activePromotion != null
                && promotionManager.activePromotion.promotionId == packageId;
    }

    /**
     * Get name of the active promotion
     * @return name or null if no promotion is active
     */
    public static String getActivePackageName() {
        // Reads the title from PromotionManager's active promotion at the time of the call.
        PromotionManager promotionManager = PromotionManager.getInstance();
        return promotionManager.activePromotion == null ? null
                : promotionManager.activePromotion.title;
    }

    /**
     * Check various items of input collage and returns true if any part
     * (frame/sticker/label/pattern) of this collage is of a paid or unknown package.
     *
     * @param collage collage to check
     * @return true if any item is paid, unknown or cannot be checked; false if collage is null
     *         or all items are free
     */
    public boolean hasPaidItems(CollageTemplate collage) {
        // A null collage has nothing to check and counts as free.
        if (collage == null) {
            return false;
        }

        // Checks run in the order frame, stickers, labels, pattern, and the first item whose
        // package is missing from the store list or has a positive price returns true at once.
        // Each lookup goes from asset ID to the AssetRepository asset, to its long package ID
        // narrowed to int, and then to getPackageById on the packages field. Any exception along
        // that chain falls to the catch below.
        try {
            if (collage.frame != null) {
                AssetRepository assetRepository = AssetRepository.getInstance();
                // The frame's asset is looked up by the frame's backgroundColor value, not by an
                // asset ID.
                PFPackage pfPackage = getPackageById(
                        (int) assetRepository.getFrameAsset(collage.frame.backgroundColor).asset.getPackageId());
                // Example: a package priced 0 passes and checking goes on, while a positive price
                // or a package absent from the loaded list returns true.
                if (pfPackage == null || pfPackage.getPrice() > 0) {
                    return true;
                }
            }

            // Check stickers
            List<Sticker> stickers = collage.stickers;
            // A null or empty sticker list skips this check.
            if (stickers != null && stickers.size() > 0) {
                for (Sticker sticker : stickers) {
                    AssetRepository assetRepository = AssetRepository.getInstance();
                    PFPackage pfPackage = getPackageById(
                            (int) assetRepository.getStickerAsset(sticker.assetId).asset.getPackageId());
                    if (pfPackage == null || pfPackage.getPrice() > 0) {
                        return true;
                    }
                }
            }

            // Check labels
            List<TextItem> texts = collage.freeObjects;
            if (texts != null && texts.size() > 0) {
                for (TextItem text : texts) {
                    // Only LabelTextItem entries carry a background asset to check; other text
                    // items are ignored.
                    if (text instanceof LabelTextItem) {
                        LabelTextItem labelTextItem = (LabelTextItem) text;
                        AssetRepository assetRepository = AssetRepository.getInstance();
                        PFPackage pfPackage = getPackageById((int) assetRepository
                                .getLabelAsset(labelTextItem.background.assetId).asset.getPackageId());
                        if (pfPackage == null || pfPackage.getPrice() > 0) {
                            return true;
                        }
                    }
                }
            }

            // Check pattern
            Background pattern;
            // If the grid background is not a PatternItem, every earlier item was free, so the
            // method returns false here without reaching the final return.
            if (!((pattern = collage.grid.background) instanceof PatternItem)) {
                return false;
            }
            PatternItem patternItem = (PatternItem) pattern;
            AssetRepository assetRepository = AssetRepository.getInstance();
            PFPackage p = getPackageById(
                    (int) assetRepository.getPatternAsset(patternItem.getPatternId()).asset.getPackageId());
            if (p == null || p.getPrice() > 0) {
                return true;
            }
        } catch (Exception e) {
            // Items that cannot be checked are treated as paid
            return true;
        }

        // Reached only when the pattern's package exists and is free.
        return false;
    }

    /**
     * Check if the collage style is neither 1 nor 0
     */
    public static boolean isRestrictedType(CollageTemplate collage) {
        // Example: styleId 0 or 1 gives false, while 2 or -1 gives true. A null collage throws.
        return collage.styleId != 1
                && collage.styleId != 0;
    }

    /**
     * Reverse process: Find package ID of an asset
     * @param assetTargetType type of packages to search in
     * @param assetId asset ID to look for
     * @return package ID of the asset, or -2147483646 if no package contains it
     */
    public static long getPackageIdForAsset(String assetTargetType, int assetId) {
        // Scans every package of the given type, in the order findPackagesByType returns them, and
        // every asset in each one. It returns the package ID of the first asset whose nid equals
        // assetId, so the cost grows with the total number of assets.
        AssetRepository assetRepository = AssetRepository.getInstance();
        List<AssetPackage> assetPackages = assetRepository.findPackagesByType(assetTargetType);

        for (AssetPackage pkg : assetPackages) {
            List<Asset> assets = pkg.getAssetList();
            for (Asset asset : assets) {
                if (assetId == asset.getNid()) {
                    return asset.getPackageId();
                }
            }
        }

        // Returned when no asset matches, including when the type has no packages; a miss differs
        // from a real ID only by this value.
        return -2147483646L;
    }

    /**
     * Re-reads one package's repository record and attaches it to the matching store package, so
     * later reads of that package's local state use the current record. It does nothing when the
     * store list is not loaded or the ID is not in it.
     */
    public void refreshLocalPackage(int packageId) {
        // This check must come before getPackageById, which iterates the packages field without a
        // null check.
        if (packages == null) {
            return;
        }

        PFPackage edittingPackage = getPackageById(packageId);
        if (edittingPackage == null) {
            return;
        }

        AssetRepository assetRepository = AssetRepository.getInstance();
        edittingPackage.setLocalPackage(assetRepository.findPackage(packageId));
    }

    /**
     * Delete packages
     * @param packageIds IDs of packages to delete
     * @param callback notified when deleting succeeds or fails
     * @return true if deleting is active, false if store data is loading
     */
    public boolean deletePackages(Integer[] packageIds, DeleteCallback callback) {
        // On this path the callback is called synchronously on the calling thread with an
        // IllegalStateException, and false is also returned. On the other path the task calls it
        // later.
        if (loading) {
            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "StoreManager", "Data is loading. Abort deleting request!");
            }
            callback.onError(new IllegalStateException("Package is still being loaded"));
            return false;
        } else {
            // The ID array becomes the task's params, and all IDs are deleted in one background
            // pass.
            new DeletePackagesTask(callback).executeCompat(packageIds);
            return true;
        }
    }

    /**
     * Download package. Another task will be fired
     * @return true if found package. False if not
     */
    public boolean downloadPackage(int packageId, boolean isTrial) {
        // Only the store lookup happens synchronously. The local record is set up in the task, and
        // the download itself starts from the task's onSuccess.
        PFPackage packageToDownload = getPackageById(packageId);
        if (packageToDownload != null) {
            new DownloadPackageTask(isTrial).executeCompat(packageToDownload);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prepare selected package for download on the current thread. It should be done in background
     * @return true on success, false if an error occurred
     */
    public boolean downloadPackageNow(int packageId, boolean isTrial) {
        // No null check follows. An unknown ID makes downloadPackage throw on the null package,
        // and the catch turns that into a PackageError event and a false return.
        PFPackage packageToDownload = getPackageById(packageId);

        final DownloadPackageTask downloadPackageTask = new DownloadPackageTask(isTrial);
        try {
            // Calls the task's preparation step directly on this thread, so runInBackground and
            // the task callbacks never run. The background service intent, which is sent only from
            // onSuccess, is therefore not sent by this method.
            downloadPackageTask.downloadPackage(packageToDownload);
            App.getEventBus().post(new PackageEvent(packageToDownload));
        } catch (Exception e) {
            App.getEventBus().post(new PackageError(packageToDownload, e));
            return false;
        }

        return true;
    }

    /**
     * Find package by ID in loaded store packages
     * @return null if not found
     */
    public PFPackage getPackageById(int packageId) {
        // Linear scan that returns the first package with a matching ID. The packages field must
        // already be non-null, or the loop throws.
        for (PFPackage p : packages) {
            if (p.getPackageId() == packageId) {
                return p;
            }
        }

        return null;
    }

    /**
     * Passes the given name to the achievement manager in background
     */
    public static void deletePackage(String packageName) {
        // Runs in the background. The outcome is posted on the event bus as a TextEvent on success
        // or an ErrorResult on failure, and both carry the name.
        new RemoveAssetPackageTask().executeCompat(packageName);
    }

    /**
     * Returns the first banner of type "main" in homeBanners order, which is the
     * BannerManager.BY_WEIGHT sort applied when the last load finished. Returns null when banners
     * are not loaded or none matches.
     */
    public PFHomeBanner getMainBanner() {
        if (homeBanners != null) {
            for (PFHomeBanner banner : homeBanners) {
                if (banner.getBannerType().equals("main")) {
                    return banner;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Calls the purchasePackage11 cloud function with the ID under packageID, then refetches the
     * current user before passing the cloud function's result and error to the callback unchanged.
     * The user fetch runs whether or not the purchase failed, and its own error is dropped, so the
     * callback fires once the fetch reports back.
     */
    public void purchasePackage(int packageId, final FunctionCallback<Object> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("packageID", packageId);

        ParseCloud.callFunctionInBackground("purchasePackage11", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(final Object o, final ParseException e) {
                        AccountManager.fetchCurrentUser(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException userError) {
                                callback.done(o, e);
                            }
                        });
                    }
                });
    }

    /**
     * Same flow as purchasePackage, but sends the whole ID list under packageIDList to
     * purchaseMultiPackages. The callback again waits for the user refetch and ignores that
     * fetch's error.
     */
    public void purchasePackages(List<Integer> packageIds, final FunctionCallback<Object> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("packageIDList", packageIds);

        ParseCloud.callFunctionInBackground("purchaseMultiPackages", params,
                new FunctionCallback<Object>() {
                    @Override
                    public void done(final Object o, final ParseException e) {
                        AccountManager.fetchCurrentUser(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject parseObject, ParseException userError) {
                                callback.done(o, e);
                            }
                        });
                    }
                });
    }

    /**
     * Runs in the background; no callback or event reports the outcome.
     */
    public static void deleteTrialPackages() {
        new DeleteTrialPackagesTask().executeCompat();
    }

    /**
     * Faked packages always count as available. Any other package must be downloaded, and unless
     * downloadedOnly is set it must also be purchased or free. Example: a downloaded trial package
     * that is neither purchased nor free gives true with downloadedOnly and false without it.
     */
    public static boolean isPackageAvailable(PFPackage p, boolean downloadedOnly) {
        return p.isFaked()
                || (p.isDownloaded() && (downloadedOnly || p.isPurchased() || p.isFree()));
    }


    /**
     * Prepares one package for download: it creates or resets the local AssetPackage record and
     * links it to the store package, and on success it hands the actual download to the background
     * service. The package being handled is kept in a field so the main-thread callbacks can
     * report it.
     */
    static final class DownloadPackageTask extends ContextAsyncTask<Object, PFPackage, List<PFPackage>, PFPackage> {
        private PFPackage packageBeingDownloaded;
        private boolean trial;

        /**
         * Passes a null context to the base task. isTrial is written both into the local record
         * and, negated, into the purchased flag.
         */
        public DownloadPackageTask(boolean isTrial) {
            super(null);
            trial = isTrial;
        }

        public final PFPackage downloadPackage(PFPackage... params) throws Exception {
            // Only the first argument is used; an empty array throws
            // ArrayIndexOutOfBoundsException.
            packageBeingDownloaded = params[0];

            AssetPackage localPackage;
            // If findPackage succeeds, a local record exists and is reset in place so the
            // re-download starts from zero progress. If it throws IllegalArgumentException, the
            // catch builds a fresh record instead; any other exception escapes to the caller.
            try {
                AssetRepository assetRepository = AssetRepository.getInstance();
                localPackage = assetRepository.findPackage(packageBeingDownloaded.getPackageId());

                // Package already exists locally: reset its download state
                localPackage.setState(1);
                localPackage.setDownloadPercent(0);
                localPackage.setDownloadedDate(new Date());
                localPackage.setIsTrial(trial);
                localPackage.save();

                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "Package "
                            + packageBeingDownloaded.getPackageId() + " is being re-downloaded.");
                }
            } catch (IllegalArgumentException iae) {
                // The new record copies the ID, type, name, mini banner and embedded flag (as
                // basic) from the store package. It then gets the same initial state, zero
                // percent, current date and trial flag as in the reset branch, and is saved.
                localPackage = new AssetPackage();
                localPackage.setNid(packageBeingDownloaded.getPackageId());
                localPackage.setType(packageBeingDownloaded.getType());
                localPackage.setName(packageBeingDownloaded.getName());
                localPackage.setBasic(packageBeingDownloaded.isEmbedded());
                localPackage.setMiniBanner(packageBeingDownloaded.getMiniBanner());
                localPackage.setState(1);
                localPackage.setDownloadPercent(0);
                localPackage.setDownloadedDate(new Date());
                localPackage.setIsTrial(trial);
                localPackage.save();

                if (DEBUG) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "Package "
                            + packageBeingDownloaded.getPackageId() + " is created and being downloaded.");
                }
            }

            // These two updates change only the in-memory store package: a trial download leaves
            // purchased false, and any other download sets it true.
            packageBeingDownloaded.setLocalPackage(localPackage);
            packageBeingDownloaded.setPurchased(!trial);
            return packageBeingDownloaded;
        }

        /**
         * The background step is exactly downloadPackage, so downloadPackageNow and this task
         * share one preparation path.
         */
        @Override
        public final PFPackage runInBackground(PFPackage[] params) throws Exception {
            return downloadPackage(params);
        }

        @Override
        public final void onSuccess(PFPackage resultPackage) {
            super.onSuccess(resultPackage);
            // Start download now
            Context context = App.getContext();
            // The service starts only after the local record has been saved, so the ID, type, name
            // and URL it receives refer to a package the repository already knows.
            Intent packageIntent = new Intent(context, FuzelBackgroundService.class);
            packageIntent.putExtra("task-type", 0);
            packageIntent.putExtra("package-id", packageBeingDownloaded.getPackageId());
            packageIntent.putExtra("package-type", packageBeingDownloaded.getType());
            packageIntent.putExtra("package-name", packageBeingDownloaded.getName());
            packageIntent.putExtra("url", packageBeingDownloaded.getPackageUrl());
            context.startService(packageIntent);

            // This PackageEvent is posted once the service start has been requested, not when the
            // download completes.
            App.getEventBus().post(new PackageEvent(packageBeingDownloaded));
        }

        @Override
        public final void onError(Throwable exception) {
            super.onError(exception);
            // Pairs the failure with the package that downloadPackage stored at its start.
            App.getEventBus().post(new PackageError(packageBeingDownloaded, exception));
        }
    }

    /**
     * Deletes the local data of several packages in one background pass and returns the affected
     * store packages.
     */
    static final class DeletePackagesTask extends ContextAsyncTask<Object, Integer, List<PFPackage>, List<PFPackage>> {
        DeleteCallback listener;

        public DeletePackagesTask(DeleteCallback callback) {
            super(null);
            listener = callback;
        }

        @Override
        public final List<PFPackage> runInBackground(Integer[] params) throws Exception {
            // Each ID is resolved against the store list, its repository data is deleted, and the
            // store package's local link is cleared so it no longer points at the removed record.
            // An exception for any ID ends the loop and goes to onError, leaving the earlier IDs
            // deleted and returning no partial list.
            List<PFPackage> deletedPackages = new ArrayList<PFPackage>(params.length);
            for (int i = 0; i < params.length; i++) {
                int packageId = params[i];

                PFPackage p = StoreManager.getInstance().getPackageById(packageId);

                // Delete local package
                AssetRepository assetRepository = AssetRepository.getInstance();
                assetRepository.deletePackage(packageId);

                // Remove asset package
                p.setLocalPackage(null);
                deletedPackages.add(p);
            }

            return deletedPackages;
        }

        /**
         * The listener, which may be null, is told first; then a PackageListHolder with the
         * deleted packages is posted for other observers.
         */
        @Override
        public final void onSuccess(List<PFPackage> deletedPackages) {
            super.onSuccess(deletedPackages);
            if (listener != null) {
                listener.onSuccess();
            }

            App.getEventBus().post(new PackageListHolder(deletedPackages));
        }

        /**
         * Only the listener learns of a failure; no event is posted.
         */
        @Override
        public final void onError(Throwable exception) {
            super.onError(exception);
            if (listener != null) {
                listener.onError(exception);
            }
        }
    }

    /**
     * Background wrapper around AchievementManager.unlockAchievement, used by deletePackage. The
     * name is kept in a field because the main-thread callbacks have no access to params.
     */
    static final class RemoveAssetPackageTask extends ContextAsyncTask<Object, String, Object, Void> {
        String packageName;

        public RemoveAssetPackageTask() {
            super(null);
        }

        @Override
        public final Void runInBackground(String[] params) throws Exception {
            // Only the first string is used.
            packageName = params[0];
            AchievementManager.getInstance().unlockAchievement(packageName);

            return null;
        }

        @Override
        public final void onSuccess(Void aVoid) {
            super.onSuccess(aVoid);

            TextEvent deleteEvent = new TextEvent(packageName);
            App.getEventBus().post(deleteEvent);
        }

        @Override
        public final void onError(Throwable exception) {
            super.onError(exception);
            App.getEventBus().post(new ErrorResult(packageName, exception));
        }
    }

    /*package*/ static final class DeleteTrialPackagesTask extends ContextAsyncTask {
        /**
         * Takes no parameters. It removes the local data of trial-flagged records whose store
         * package is not marked as purchased.
         */
        public DeleteTrialPackagesTask() {
            super(null);
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            AssetRepository.getInstance();
            // ActiveAndroid query for every AssetPackage row whose trial column is true.
            List<AssetPackage> list = new Select().from(AssetPackage.class)
                    .where("trial = ?", true)
                    .execute();

            // A null result ends the task with false; otherwise it returns true after the loop.
            if (list == null) {
                return false;
            }

            for (AssetPackage ap : list) {
                int packageId = (int) ap.getNid();
                // Each trial record's ID is matched against the store list, so this step needs the
                // packages field loaded and a store entry for every trial record.
                PFPackage pkg = StoreManager.getInstance().getPackageById(packageId);
                // Purchased packages keep their local data even if they were first downloaded as a
                // trial.
                if (!pkg.isPurchased()) {
                    // Delete local package
                    AssetRepository.getInstance();
                    AssetRepository.deletePackage(packageId);

                    // Remove local asset package
                    pkg.setLocalPackage(null);

                    // Logged whether or not DEBUG is on.
                    Crashlytics.log(Log.DEBUG, "StoreManager", "Deleted trial package " + pkg.getName());
                }
            }

            return true;
        }
    }

    /**
     * Deletes the local data of every downloaded, non-embedded package in the store list, whatever
     * its purchase state, and tells the listener only whether that succeeded or failed.
     */
    public static final class DeletePurchasedPackagesTask extends ContextAsyncTask<Object, Object, List<PFPackage>, List<PFPackage>> {
        DeleteCallback listener;

        public DeletePurchasedPackagesTask(DeleteCallback callback) {
            super(null);
            listener = callback;
        }

        private static List<PFPackage> deleteLocalPurchases() throws Exception {
            // Returns null when the store list is not loaded; that is a normal return, not an
            // error.
            List<PFPackage> packages = StoreManager.getInstance().packages;
            if (packages == null) {
                return null;
            }

            List<PFPackage> deletedPackages = new ArrayList<>();
            for (PFPackage p : packages) {
                // Embedded packages and packages that are not downloaded are skipped and keep
                // their local data.
                if (p.isDownloaded() && !p.isEmbedded()) {
                    try {
                        // Delete local package
                        AssetRepository assetRepository = AssetRepository.getInstance();
                        assetRepository.deletePackage(p.getPackageId());
                    } catch (Exception e) {
                        if (DEBUG) {
                            ErrorLogger.logError("StoreManager", "Cannot delete local package " + p.getPackageId(), e);
                        }
                        continue;
                    }

                    // Remove local asset package
                    p.setLocalPackage(null);
                    deletedPackages.add(p);

                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "StoreManager", "Deleted purchase package: " + p.getName());
                    }
                }
            }

            return deletedPackages;
        }

        @Override
        public final List<PFPackage> runInBackground(Object[] params) throws Exception {
            return deleteLocalPurchases();
        }

        /**
         * The deleted list is neither passed to the listener nor posted as an event.
         */
        @Override
        public final void onSuccess(List<PFPackage> deletedList) {
            super.onSuccess(deletedList);
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public final void onError(Throwable exception) {
            super.onError(exception);
            if (listener != null) {
                listener.onError(exception);
            }
        }
    }

    /**
     * Background sync of store data. Each boolean records whether that section was actually
     * downloaded from the server during this run, and all five go into the LoadSuccessEvent.
     */
    static final class LoadStoreDataTask extends ContextAsyncTask<Object, Object, Object, Object> {
        /**
         * Captured when the task is created; onPreExecute, onSuccess and notifyDone write loading,
         * packages and homeBanners on this instance.
         */
        StoreManager manager = StoreManager.getInstance();
        boolean promotionsLoaded;
        boolean packagesLoaded;
        boolean achievementsLoaded;
        boolean bannersLoaded;
        boolean notificationsLoaded;

        public LoadStoreDataTask() {
            super(null);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Set here rather than in loadStoreData, so the guard there only sees tasks that have
            // reached this step.
            manager.loading = true;
        }

        @Override
        public final Object runInBackground(Object[] params) throws Exception {
            // Unboxed by position as passed by loadStoreData; a missing or wrongly typed argument
            // throws and goes to onError.
            int flags = (Integer) params[0];
            boolean cleanCache = (Boolean) params[1];
            boolean refresh = (Boolean) params[2];

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "StoreManager", "Load store data with options: "
                        + "checkCacheTime=" + cleanCache + "; "
                        + "forceDownloading=" + refresh);
            }

            // Flag bits: 0 packages, 1 promotions, 3 achievements, 4 banners, 5 notifications
            if (DEBUG) {
                // Example: flags 17, which is 1 | 16, enables packages and banners. Bit 2 is never
                // read in this method.
                if ((flags & (1 << 3)) > 0) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "FLAG_ACHIEVEMENTS");
                }
                if ((flags & (1 << 4)) > 0) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "FLAG_BANNERS");
                }
                if ((flags & (1 << 5)) > 0) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "FLAG_NOTIFICATIONS");
                }
                if ((flags & (1 << 1)) > 0) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "FLAG_PROMOTIONS");
                }
                if ((flags & (1 << 0)) > 0) {
                    Crashlytics.log(Log.DEBUG, "StoreManager", "FLAG_PACKAGES");
                }
            }

            // First, check cache time. Load it if needed
            CacheTimestamps cacheTime = CacheTimestamps.getInstance();
            // Cache times are refetched when cleanCache is set or the package cache time is
            // missing. Otherwise cacheTime.store keeps whatever CacheTimestamps already holds,
            // which may be null.
            if (cleanCache || CacheTimestamps.isPackageCacheMissing()) {
                try {
                    // check for Internet connection
                    if (!HttpUtils.isNetworkAvailable(App.getContext())) {
                        // Throwing sends every failure down one path into the catch below, which
                        // only logs, so the load goes on without new cache times.
                        throw new IOException("No Internet connection");
                    }

                    // Replaced before any request is made, so a failure after this point leaves a
                    // partly filled object rather than null, and the staleness checks below then
                    // use its unset dates.
                    cacheTime.store = new PackageDates();

                    ParseUser user = ParseUser.getCurrentUser();
                    if (user != null && user.getObjectId() != null) {
                        // The user-specific date is fetched only for a signed-in user with an
                        // object ID. It goes into expiryDate and later drives the user package
                        // check.
                        cacheTime.store.expiryDate = DateLoader.fetchDate(user.getObjectId());
                        Crashlytics.log(Log.DEBUG, "StoreManager",
                                "user cache = " + cacheTime.store.expiryDate);
                    }

                    // Download
                    JSONObject json = HttpUtils.fetchJson(VersionInfo.getPingUrl());
                    // Server keys map to fields as follows: packages to startDate, promotions to
                    // endDate, home banner to createdDate, achievements to updatedDate and
                    // collages to lastUsedDate. The checks below read them under these field
                    // names, so the mapping must stay in step with them.
                    cacheTime.store.startDate =
                            CacheTimestamps.parseIsoDate(json.getJSONObject("cacheTimePackages"));
                    cacheTime.store.endDate =
                            CacheTimestamps.parseIsoDate(json.getJSONObject("cacheTimePromotions"));
                    cacheTime.store.createdDate =
                            CacheTimestamps.parseIsoDate(json.getJSONObject("cacheTimeHomeBanner"));
                    cacheTime.store.updatedDate =
                            CacheTimestamps.parseIsoDate(json.getJSONObject("cacheTimeAchievement"));
                    cacheTime.store.lastUsedDate =
                            CacheTimestamps.parseIsoDate(json.getJSONObject("cacheTimeCollages"));

                    if (DEBUG) {
                        Crashlytics.log(Log.DEBUG, "StoreManager", "Cache time was downloaded");
                    }
                } catch (Exception e) {
                    // Won't cause fatal but app won't know when caches are expired
                    if (DEBUG) {
                        ErrorLogger.logError("StoreManager", "Cannot download cache time from server", e);
                    }
                }
            }

            // Get user country
            if (!AppPrefs.isUserCountryDetected() || refresh) {
                // This fetch has no try block, so an exception from it ends runInBackground and
                // the task reports through onError. An empty answer leaves the country undetected,
                // so the lookup repeats on the next load.
                String countryCode = HttpUtils.fetchString(VersionInfo.getGeoLookupUrl());
                if (!TextUtils.isEmpty(countryCode)) {
                    AppPrefs.setUserCountry(countryCode);
                    AppPrefs.markUserCountryDetected();
                }
            }

            // Now check if data has been changed
            boolean achievementsClean;
            // With server dates, a section is stale when its stored cache time has expired against
            // the server date. Without them, it is stale only if no time was ever stored, that is,
            // when the stored string is empty.
            if (cacheTime.store == null) {
                Crashlytics.log(Log.WARN, "CacheTimeManager", "Cache time was not loaded from server");
                achievementsClean = TextUtils.isEmpty(
                        KeyValueStore.getString("achievement-cache-time", ""));
            } else {
                achievementsClean = CacheTimestamps.isCacheExpired("achievement-cache-time",
                        cacheTime.store.updatedDate);
            }
            // This if-else is the same as achievementsClean = achievementsClean || refresh;
            // forceRefresh makes every section stale, and the same pattern follows for the other
            // sections.
            if (achievementsClean || refresh) {
                achievementsClean = true;
            } else {
                achievementsClean = false;
            }

            boolean bannersClean;
            if (cacheTime.store == null) {
                Crashlytics.log(Log.WARN, "CacheTimeManager", "Cache time was not loaded from server");
                bannersClean = TextUtils.isEmpty(
                        KeyValueStore.getString("home-banner-cache-time", ""));
            } else {
                bannersClean = CacheTimestamps.isCacheExpired("home-banner-cache-time",
                        cacheTime.store.createdDate);
            }
            if (bannersClean || refresh) {
                bannersClean = true;
            } else {
                bannersClean = false;
            }
            // Notifications use their own expiry check and do not depend on the server cache
            // times.
            boolean notificationClean = CacheTimestamps.isNotificationCacheExpired();
            if (notificationClean || refresh) {
                notificationClean = true;
            } else {
                notificationClean = false;
            }

            boolean promotionClean;
            if (cacheTime.store == null) {
                Crashlytics.log(Log.WARN, "CacheTimeManager", "Cache time was not loaded from server");
                promotionClean = TextUtils.isEmpty(
                        KeyValueStore.getString("promotion-cache-time", ""));
            } else {
                promotionClean = CacheTimestamps.isCacheExpired("promotion-cache-time",
                        cacheTime.store.endDate);
            }
            if (promotionClean || refresh) {
                promotionClean = true;
            } else {
                promotionClean = false;
            }

            boolean packagesClean;
            if (cacheTime.store == null) {
                Crashlytics.log(Log.WARN, "CacheTimeManager", "Cache time was not loaded from server");
                packagesClean = TextUtils.isEmpty(
                        KeyValueStore.getString("package-cache-time", ""));
            } else {
                packagesClean = CacheTimestamps.isCacheExpired("package-cache-time",
                        cacheTime.store.startDate);
            }
            boolean userPackagesClean;
            // Without a signed-in user, the user package list is not stale by cache time, but
            // forceRefresh can still mark it stale below.
            if (ParseUser.getCurrentUser() == null) {
                userPackagesClean = false;
            } else {
                if (cacheTime.store == null) {
                    Crashlytics.log(Log.WARN, "CacheTimeManager", "Cache time was not loaded from server");
                    userPackagesClean = TextUtils.isEmpty(
                            KeyValueStore.getString("user-cache-time", ""));
                } else {
                    userPackagesClean = CacheTimestamps.isCacheExpired("user-cache-time",
                            cacheTime.store.expiryDate);
                }
            }
            if (packagesClean || refresh) {
                packagesClean = true;
            } else {
                packagesClean = false;
            }
            // Example: with no user and refresh true this gives true, so syncUserPackages still
            // runs.
            if (userPackagesClean || refresh) {
                userPackagesClean = true;
            } else {
                userPackagesClean = false;
            }

            if ((flags & (1 << 3)) > 0) {
                // The stored cache time is updated only after the work succeeds, so a failure
                // leaves the section stale and it is retried on the next load.
                if (achievementsClean) {
                    try {
                        AchievementManager achievementManager = AchievementManager.getInstance();
                        // The achievement work here is claimSignUpAchievement; achievementsLoaded
                        // records that it completed.
                        achievementManager.claimSignUpAchievement();

                        if (cacheTime.store != null) {
                            CacheTimestamps.storeCacheTime("achievement-cache-time",
                                    cacheTime.store.updatedDate);
                        }
                        achievementsLoaded = true;

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Achievement info was downloaded");
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            ErrorLogger.logError("StoreManager", "Could not download achievement info", e);
                        }
                    }
                }
            }

            if ((flags & (1 << 4)) > 0) {
                BannerManager bannerManager = BannerManager.getInstance();
                if (bannersClean) {
                    try {
                        // check for Internet connection
                        if (!HttpUtils.isNetworkAvailable(App.getContext())) {
                            throw new IOException("No Internet connection");
                        }

                        Date now = Calendar.getInstance().getTime();
                        // Banner query: beta banners are hidden unless the beta preference is on,
                        // deleted ones are excluded, the API version must be at most this build's
                        // score, the platform must be Android, and the end date must not have
                        // passed.
                        ParseQuery<PFHomeBanner> queryBanner = ParseQuery.getQuery(PFHomeBanner.class);
                        if (!AppPrefs.isShowBetaPackages()) {
                            queryBanner.whereNotEqualTo("inBeta", true);
                        }
                        queryBanner.whereNotEqualTo("deleted", true);
                        queryBanner.whereLessThanOrEqualTo("androidHomeBannerApiVersion",
                                VersionInfo.getVersionScore());
                        queryBanner.whereEqualTo("supportedPlatforms", "Android");
                        queryBanner.whereGreaterThanOrEqualTo("homeBannerEndDate", now);

                        // find blocks until the server answers, which is possible here because
                        // this code runs in runInBackground.
                        List<PFHomeBanner> parseHomeBanners = queryBanner.find();
                        // Unpinning the label before pinning the new results replaces the locally
                        // pinned set, so banners dropped on the server disappear; loadBanners then
                        // rebuilds BannerManager from that local set.
                        ParseObject.unpinAll("home_banners");
                        ParseObject.pinAll("home_banners", parseHomeBanners);
                        bannerManager.loadBanners();

                        if (cacheTime.store != null) {
                            CacheTimestamps.storeCacheTime("home-banner-cache-time",
                                    cacheTime.store.createdDate);
                        }
                        bannersLoaded = true;

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Home banners were downloaded");
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            ErrorLogger.logError("StoreManager", "Could not download home banners", e);
                        }
                    }
                } else {
                    // Reload from disk if not loaded or loaded more than 30 minutes ago
                    if (!bannerManager.loaded
                            || (System.currentTimeMillis() - bannerManager.loadedAt > 1800000L)) {
                        // Example: banners loaded 20 minutes ago (1200000 ms) are kept, while at
                        // 31 minutes (1860000 ms) the age exceeds 1800000 and they are reloaded.
                        bannerManager.loadBanners();

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Home banners were loaded from disk");
                        }
                    }
                }
            }

            if ((flags & (1 << 5)) > 0) {
                NotificationStore noteManager = NotificationStore.getInstance();
                if (notificationClean) {
                    try {
                        // check for Internet connection
                        if (!HttpUtils.isNetworkAvailable(App.getContext())) {
                            throw new IOException("No Internet connection");
                        }

                        ParseQuery<PFNotification> query = new ParseQuery<>(PFNotification.class);
                        // The stored last-notification time sets the lower bound on createdAt. On
                        // the first run it is 0, so it is set to now and only notifications
                        // created from this moment are fetched. This method does not advance it
                        // after a successful fetch.
                        long lastTime = KeyValueStore.getLong("last-notification");
                        if (lastTime == 0) {
                            lastTime = new Date().getTime();
                            KeyValueStore.setLong("last-notification", lastTime);
                        }
                        Date lastDate = new Date(lastTime);
                        query.whereGreaterThanOrEqualTo("createdAt", lastDate);
                        query.whereEqualTo("supportedPlatforms", "Android");
                        List<PFNotification> localNotifications = query.find();

                        ParseObject.unpinAll("notifications");
                        ParseObject.pinAll("notifications", localNotifications);

                        // Server notifications are imported into the notification store before
                        // loadNotifications reloads the in-memory list from the database.
                        NotificationStore.importPfNotifications(localNotifications);

                        noteManager.loadNotifications();

                        // Marking the notification cache time only after success keeps a failed
                        // attempt stale.
                        CacheTimestamps.markNotificationCacheTime();
                        notificationsLoaded = true;

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Notifications were downloaded");
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            ErrorLogger.logError("StoreManager", "Could not download notification", e);
                        }
                    }
                } else {
                    // Unlike banners and promotions, this local fallback has no 30-minute age
                    // check: notifications that are already loaded are not reloaded on this path.
                    if (!noteManager.loaded) {
                        noteManager.loadNotifications();

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Notifications were loaded from database");
                        }
                    }
                }
            }

            if ((flags & (1 << 1)) > 0) {
                PromotionManager promotionManager = PromotionManager.getInstance();
                if (promotionClean) {
                    try {
                        // check for Internet connection
                        if (!HttpUtils.isNetworkAvailable(App.getContext())) {
                            throw new IOException("No Internet connection");
                        }

                        Date now = Calendar.getInstance().getTime();
                        // Promotion query: keeps non-deleted promotions whose end date has not
                        // passed. Unlike banners and packages, it applies no platform, version or
                        // beta filter.
                        ParseQuery<PFPromotion> query = ParseQuery.getQuery(PFPromotion.class);
                        query.whereNotEqualTo("deleted", true);
                        query.whereGreaterThanOrEqualTo("promotionEndDate", now);

                        List<PFPromotion> promotions = query.find();
                        ParseObject.unpinAll("promotions");
                        ParseObject.pinAll("promotions", promotions);
                        // Repinning the promotions label and then calling loadActivePromotion
                        // makes PromotionManager choose its active promotion from the fresh set.
                        promotionManager.loadActivePromotion();

                        if (cacheTime.store != null) {
                            CacheTimestamps.storeCacheTime("promotion-cache-time",
                                    cacheTime.store.endDate);
                        }
                        promotionsLoaded = true;

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Promotion info was downloaded");
                        }
                    } catch (Exception e) {
                        if (DEBUG) {
                            ErrorLogger.logError("StoreManager", "Could not download promotion", e);
                        }
                    }
                } else {
                    // Reload from disk if not loaded or loaded more than 30 minutes ago
                    if (!promotionManager.loaded
                            || (System.currentTimeMillis() - promotionManager.lastLoadTime > 1800000L)) {
                        promotionManager.loadActivePromotion();

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Promotion info was loaded from disk");
                        }
                    }
                }
            }

            if ((flags & (1 << 0)) > 0) {
                UserPackageManager packageManager = UserPackageManager.getInstance();
                // Packages come from two sources: the on-store list, guarded by packagesClean, and
                // the user's own packages, guarded by userPackagesClean. When neither is stale,
                // the lists are reloaded from disk only if they are absent or older than 30
                // minutes.
                if (!packagesClean && !userPackagesClean) {
                    // Reload from disk if not loaded or loaded more than 30 minutes ago
                    if (!packageManager.loaded
                            || (System.currentTimeMillis() - packageManager.lastSyncTime > 1800000L)) {
                        packageManager.loadPackages();

                        if (DEBUG) {
                            Crashlytics.log(Log.DEBUG, "StoreManager", "Package list was loaded from disk");
                        }
                    }
                } else {
                    if (packagesClean) {
                        try {
                            // check for Internet connection
                            if (!HttpUtils.isNetworkAvailable(App.getContext())) {
                                throw new IOException("No Internet connection");
                            }

                            Date now = Calendar.getInstance().getTime();
                            ParseQuery<PFPackage> onStoreQuery = ParseQuery.getQuery(PFPackage.class);
                            // Rows beyond 1000 are not returned by this query, so a longer catalog
                            // is cut at that count.
                            onStoreQuery.setLimit(1000);
                            if (!AppPrefs.isShowBetaPackages()) {
                                onStoreQuery.whereNotEqualTo("inBeta", true);
                            }
                            onStoreQuery.whereNotEqualTo("deleted", true);
                            onStoreQuery.whereLessThanOrEqualTo("androidPackageApiVersion",
                                    VersionInfo.getVersionScore());
                            onStoreQuery.whereEqualTo("supportedPlatforms", "Android");
                            onStoreQuery.whereGreaterThanOrEqualTo("packageEndDate", now);

                            List<PFPackage> pfPackages = onStoreQuery.find();
                            // As with banners, the on-store-packages label is cleared and refilled
                            // so that the pinned set matches the server's answer.
                            ParseObject.unpinAll("on-store-packages");
                            ParseObject.pinAll("on-store-packages",
                                    pfPackages);

                            if (cacheTime.store != null) {
                                CacheTimestamps.storeCacheTime("package-cache-time",
                                        cacheTime.store.startDate);
                            }
                            packagesLoaded = true;

                            if (DEBUG) {
                                Crashlytics.log(Log.DEBUG, "StoreManager", "On-store package list was downloaded");
                            }
                        } catch (Exception e) {
                            // Logged regardless of DEBUG; a failure here does not stop the user
                            // package sync below.
                            ErrorLogger.logError("StoreManager", "Could not download on-store packages", e);
                        }
                    }

                    if (userPackagesClean) {
                        try {
                            // No network check comes before this sync. If it fails, the error is
                            // logged and the stored user cache time stays unchanged.
                            packageManager.syncUserPackages(false);

                            if (cacheTime.store != null) {
                                CacheTimestamps.storeCacheTime("user-cache-time",
                                        cacheTime.store.expiryDate);
                            }
                            // Success of either source sets packagesLoaded, so the event cannot
                            // tell which one succeeded.
                            packagesLoaded = true;

                            if (DEBUG) {
                                Crashlytics.log(Log.DEBUG, "StoreManager", "User package list was downloaded");
                            }
                        } catch (Exception e) {
                            ErrorLogger.logError("StoreManager", "Could not download user packages", e);
                        }
                    }

                    // Runs after any download attempt, even a failed one, so UserPackageManager is
                    // rebuilt from whatever is pinned locally.
                    packageManager.loadPackages();
                }
            }

            return null;
        }

        @Override
        public final void onSuccess(Object result) {
            super.onSuccess(result);

            // The package list is copied from UserPackageManager's map into a new list in the
            // map's iteration order, and promotion discounts are applied before it is published.
            // sortPackages is not applied here.
            UserPackageManager userPackageManager = UserPackageManager.getInstance();
            if (userPackageManager.packagesById != null) {
                List<PFPackage> packagesList = new ArrayList<>(userPackageManager.packagesById.values());

                PromotionManager promotionManager = PromotionManager.getInstance();
                promotionManager.applyDiscounts(packagesList);
                // Publishing happens in onSuccess, so readers of the packages field see the new
                // list only after the background work has finished.
                manager.packages = packagesList;
            } else {
                manager.packages = null;
            }

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "StoreManager", "Number of packages: " + manager.packages.size());
            }

            BannerManager bannerManager = BannerManager.getInstance();
            if (bannerManager.banners != null) {
                List<PFHomeBanner> allBanners = new ArrayList<>(bannerManager.banners.values());
                // homeBanners gets its own sorted copy, which is the order getMainBanner searches.
                Collections.sort(allBanners, BannerManager.BY_WEIGHT);
                manager.homeBanners = allBanners;
            } else {
                manager.homeBanners = null;
            }

            if (DEBUG) {
                Crashlytics.log(Log.DEBUG, "StoreManager", "Number of banners: " + manager.homeBanners.size());
            }

            // The five flags tell listeners which sections came fresh from the server; a section
            // that was skipped or reloaded from disk reports false.
            LoadSuccessEvent event = new LoadSuccessEvent(promotionsLoaded, packagesLoaded,
                    achievementsLoaded, bannersLoaded, notificationsLoaded);
            App.getEventBus().post(event);
        }

        @Override
        public final void onError(Throwable exception) {
            super.onError(exception);

            if (DEBUG) {
                ErrorLogger.logError("StoreManager", "Cannot reload store data", exception);
            }

            // Reached only when runInBackground throws, for example from the country lookup, which
            // has no try block. Failures inside the sections are caught there and never reach this
            // method.
            ErrorEvent errorEvent = new ErrorEvent(exception);
            App.getEventBus().post(errorEvent);
        }

        @Override
        public final void notifyDone() {
            // Clears the flag set in onPreExecute, so loadStoreData and deletePackages accept
            // requests again.
            super.notifyDone();
            manager.loading = false;
        }
    }

    /**
     * Result callback for the delete tasks. onError also receives the synchronous rejection from
     * deletePackages while a load is running.
     */
    public interface DeleteCallback {
        void onSuccess();
        void onError(Throwable throwable);
    }
}
