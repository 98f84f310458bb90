/*
 * Coordinates challenge collages stored with Parse. A network refresh re-pins matching server
 * objects under "challenges" (through NetworkChallengesCallback and CacheSaveCallback). Reads from
 * disk fill cachedChallenges and the challengesById index, which then serve later calls from
 * memory. getChallenge looks in memory first, then disk, then fetches the object by id from the
 * server. ChallengeDownloadTask and ChallengeLoadTask unpack a challenge's zip into a cache
 * directory and build a saved project from it. Most public methods hold the caller's callback
 * weakly, so callers must keep their own reference until the result arrives.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.AppInviteContent;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.zalsavel.fuzel.store.data.PFPackage;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChallengeManager {
    /**
     * Gates only the extra debug log lines below; the unconditional Crashlytics logs are not
     * affected.
     */
    static final boolean DEBUG = BuildFlags.debug;

    private static final Object LOCK = new Object();
    private static ChallengeManager instance;

    /**
     * Challenges loaded from disk
     */
    List<PFCollage> cachedChallenges;

    /**
     * Maps object ids to challenges for quick retrieval
     */
    Map<String, PFCollage> challengesById;

    /**
     * Written by loadPastChallenges only when its filtered result is non-empty; getChallenges
     * serves it without querying again while it is non-null.
     */
    public List<PFCollage> availableChallenges;

    public static void prepare() {
    }

    public static ChallengeManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ChallengeManager();
                }
            }
        }
        return instance;
    }

    private ChallengeManager() {
    }

    /**
     * Loads challenges from the locally stored cache
     *
     * @param loadCallback callback will be called after success/failure response
     */
    public final void loadChallenges(FindCallback<PFCollage> loadCallback) {
        // Weakly held: if the caller drops its callback before the disk query finishes, the result
        // is discarded.
        final WeakReference<FindCallback<PFCollage>> callbackRef = new WeakReference<>(loadCallback);

        loadChallengesFromDisk(new FindCallback<PFCollage>() {
            @Override
            public void done(List<PFCollage> objects, ParseException e) {
                if (callbackRef.get() != null) {
                    callbackRef.get().done(objects, e);
                }
            }
        });
    }

    /**
     * Fetch new data from network, then save it to local cache
     *
     * @param loadCallback if success, receives the data loaded from disk, otherwise the network error
     */
    public final void loadChallengesFromNetwork(final FindCallback<PFCollage> loadCallback) {
        final WeakReference<FindCallback<PFCollage>> callbackRef = new WeakReference<>(loadCallback);

        // On a network error the caller gets the network list and the error. On success the
        // network list is ignored and the disk is read again, so the caller receives the
        // date-filtered, language-filtered and sorted local set.
        FindCallback<PFCollage> networkCallback = new FindCallback<PFCollage>() {
            @Override
            public void done(final List<PFCollage> challenges, final ParseException e) {
                if (e != null) {
                    if (callbackRef.get() != null) {
                        callbackRef.get().done(challenges, e);
                    }
                    return;
                }
                loadChallengesFromDisk(new FindCallback<PFCollage>() {
                    @Override
                    public void done(List<PFCollage> objects, ParseException e) {
                        if (callbackRef.get() != null) {
                            callbackRef.get().done(objects, e);
                        }
                    }
                });
            }
        };

        if (DEBUG) Crashlytics.log(Log.DEBUG, "Challenge", "Loading challenges from network");
        Date currentTime = Calendar.getInstance().getTime();

        ParseQuery<PFCollage> query = ParseQuery.getQuery(PFCollage.class);
        if (!AppPrefs.isShowBetaPackages()) {
            query.whereNotEqualTo("inBeta", true);
        }
        query.whereNotEqualTo("deleted", true);
        // No start-date condition here, so challenges that have not started yet are still pinned;
        // the disk query hides them until their start date passes.
        query.whereGreaterThanOrEqualTo("collageEndDate", currentTime);
        query.whereLessThanOrEqualTo("androidCollageApiVersion", VersionInfo.getVersionScore());
        query.whereEqualTo("supportedPlatforms", "Android");
        // NetworkChallengesCallback holds networkCallback strongly, so only the outer caller's
        // callback can be collected while the query runs.
        query.findInBackground(new NetworkChallengesCallback(this, networkCallback));
    }

    private void loadChallengesFromDisk(final FindCallback<PFCollage> callback) {
        // When memory already has challenges, the callback runs synchronously on the caller's
        // thread; otherwise it runs after the background query.
        if (hasCachedChallenges()) {
            callback.done(cachedChallenges, null);
            return;
        }

        if (DEBUG) Crashlytics.log(Log.DEBUG, "Challenge", "Loading challenges from disk");
        Date currentTime = Calendar.getInstance().getTime();

        ParseQuery<PFCollage> query = ParseQuery.getQuery(PFCollage.class);
        query.fromLocalDatastore();
        query.fromPin("challenges");
        if (!AppPrefs.isShowBetaPackages()) {
            query.whereNotEqualTo("inBeta", true);
        }
        // Inclusive window: a challenge is shown when start <= now <= end, so one that ends
        // exactly now still appears.
        query.whereLessThanOrEqualTo("collageStartDate", currentTime);
        query.whereGreaterThanOrEqualTo("collageEndDate", currentTime);
        query.whereLessThanOrEqualTo("androidCollageApiVersion", VersionInfo.getVersionScore());
        query.whereEqualTo("supportedPlatforms", "Android");
        // Lowest weight first; among equal weights the later start comes first. For example, two
        // weight-1 challenges starting on day 10 and day 3 list the day-10 one first.
        query.addAscendingOrder("collageWeight");
        query.addDescendingOrder("collageStartDate");
        query.findInBackground(new FindCallback<PFCollage>() {
            @Override
            public void done(List<PFCollage> challenges, ParseException e) {
                // On error the current memory cache is left untouched.
                if (e != null) {
                    // Simply returns the error, do nothing about it
                    if (callback != null) callback.done(null, e);
                    return;
                }
                if (ChallengeManager.DEBUG) {
                    Crashlytics.log(Log.DEBUG, "Challenge", "Challenges loaded from local");
                }
                // Keeps the query's order while dropping challenges not supported for the user's
                // language or country.
                List<PFCollage> supported = new ArrayList<>();
                for (PFCollage c : challenges) {
                    if (c.isSupportedByLanguageOrCountry()) {
                        supported.add(c);
                    }
                }
                // Stored even when empty; an empty list makes hasCachedChallenges false, so the
                // next call queries the disk again.
                cachedChallenges = supported;
                if (cachedChallenges != null) {
                    challengesById = new HashMap<>();
                    for (PFCollage c : supported) {
                        // Object ids index the same filtered list, so any challenge in
                        // cachedChallenges can be found by id.
                        challengesById.put(c.getObjectId(), c);
                    }
                }
                if (callback != null) {
                    callback.done(cachedChallenges, null);
                }
            }
        });
    }

    /**
     * Queries the server, not the pin, for challenges that have already ended and started within
     * the last three months, keeping only those whose packages the store knows.
     */
    public final void loadPastChallenges(final FindCallback<PFCollage> loadCallback) {
        Calendar cal = Calendar.getInstance();
        Date currentTime = cal.getTime();

        // Calendar clamps month arithmetic: from the 31st of a month whose third-previous month
        // has 30 days, the result is the 30th.
        cal.add(Calendar.MONTH, -3);
        Date threeMonthsAgo = cal.getTime();

        ParseQuery<PFCollage> query = ParseQuery.getQuery(PFCollage.class);
        query.whereNotEqualTo("deleted", true);
        // Both bounds are strict, so a challenge starting exactly three months ago or ending
        // exactly now is excluded.
        query.whereGreaterThan("collageStartDate", threeMonthsAgo);
        query.whereLessThan("collageEndDate", currentTime);
        query.whereLessThanOrEqualTo("androidCollageApiVersion", VersionInfo.getVersionScore());
        query.whereEqualTo("supportedPlatforms", "Android");
        query.addAscendingOrder("collageWeight");
        query.addDescendingOrder("collageStartDate");

        final WeakReference<FindCallback<PFCollage>> callbackRef = new WeakReference<>(loadCallback);
        query.findInBackground(new FindCallback<PFCollage>() {
            @Override
            public void done(List<PFCollage> collages, ParseException e) {
                if (e == null) {
                    List<PFCollage> removeList = new ArrayList<>();
                    for (PFCollage collage : collages) {
                        // A collage is dropped when the store returns no packages or fewer than it
                        // lists: with 3 package ids and 2 packages found, it is removed.
                        List<PFPackage> packages = StoreManager.getInstance().getPackagesByIds(collage.getPackageIds());
                        if (packages == null || packages.size() < collage.getPackageIds().size()) {
                            removeList.add(collage);
                        }
                    }
                    if (removeList.size() > 0) {
                        collages.removeAll(removeList);
                    }
                    // An empty result still reaches the callback but is not cached, so the next
                    // getChallenges queries again.
                    if (collages.size() > 0) availableChallenges = collages;
                    if (callbackRef.get() != null) {
                        callbackRef.get().done(collages, null);
                    }
                } else {
                    if (callbackRef.get() != null) {
                        callbackRef.get().done(null, e);
                    }
                }
            }
        });
    }

    /**
     * A cached result is delivered synchronously; otherwise the work passes to loadPastChallenges,
     * which holds loadCallback only weakly.
     */
    public final void getChallenges(final FindCallback<PFCollage> loadCallback) {
        if (availableChallenges != null) {
            loadCallback.done(availableChallenges, null);
            return;
        }
        loadPastChallenges(loadCallback);
    }

    public final void getChallenge(final String oid, final GetCallback<PFCollage> callback) {
        // Memory lookup first; a miss or an empty cache falls through to the disk query.
        if (hasCachedChallenges()) {
            PFCollage challenge = getCachedChallenge(oid);
            if (challenge != null) {
                callback.done(challenge, null);
                return;
            }
        }
        // Held strongly, as is the query's callback: downloadChallenge and loadChallenge pass
        // callbacks that nothing else holds.
        loadChallengesFromDisk(new FindCallback<PFCollage>() {
            @Override
            public void done(List<PFCollage> objects, ParseException e) {
                if (e != null) {
                    if (callback != null) {
                        callback.done(null, e);
                    }
                } else {
                    // The disk load has just refilled challengesById, so this lookup sees the
                    // current pin.
                    PFCollage challenge = getCachedChallenge(oid);
                    if (challenge != null) {
                        if (callback != null) {
                            callback.done(challenge, null);
                        }
                    } else {
                        // Try fetching from network
                        ParseQuery<PFCollage> query = ParseQuery.getQuery(PFCollage.class);
                        if (callback != null) {
                            query.getInBackground(oid, callback);
                        }
                    }
                }
            }
        });
    }

    /**
     * Requires both structures to be non-null and non-empty, so an empty disk result still counts
     * as uncached.
     */
    private boolean hasCachedChallenges() {
        return cachedChallenges != null && challengesById != null
                && cachedChallenges.size() > 0 && challengesById.size() > 0;
    }

    /**
     * Null-safe: returns null before any disk load has built the index.
     */
    private PFCollage getCachedChallenge(final String oid) {
        return (challengesById == null) ? null : challengesById.get(oid);
    }

    /**
     * Prepares the challenge as a full template: ChallengeDownloadTask copies the whole collage,
     * fetches its missing packages, and reports progress strings along the way.
     */
    public final void downloadChallenge(final String oid, final ChallengeCallback callback) {
        final WeakReference<ChallengeCallback> callbackRef = new WeakReference<>(callback);
        // The anonymous callback is kept strongly by getChallenge's closures, while the caller's
        // ChallengeCallback is only weakly reachable through callbackRef.
        this.getChallenge(oid, new GetCallback() {
            @Override
            public void done(final ParseObject object, final ParseException e) {
                handleResult((PFCollage) object, e);
            }

            @Override
            public void done(Object o, Throwable throwable) {
                handleResult((PFCollage) o, (ParseException) throwable);
            }

            private void handleResult(PFCollage object, ParseException e) {
                if (e != null) {
                    if (callbackRef.get() != null) {
                        callbackRef.get().onError(e);
                    }
                } else {
                    if (callbackRef.get() != null) {
                        new ChallengeDownloadTask(callbackRef.get()).executeCompat(new Object[]{object});
                    }
                }
            }
        });
    }

    /**
     * Loads the challenge for playing: its zip is unpacked and a new project gets only the
     * challenge's grid (ChallengeLoadTask), so the decor is left for the player to add.
     */
    public final void loadChallenge(final String oid, final ChallengeCallback callback) {
        this.getChallenge(oid, new ChallengeFetchCallback(this, new WeakReference<>(callback)));
    }

    public final void markChallengeCompleted(final String collageId, final FunctionCallback callback) {
        final WeakReference<FunctionCallback> callbackRef = new WeakReference<>(callback);
        Map<String, String> params = new HashMap<>();
        params.put("collage", collageId);

        // The collage id is sent under the "collage" parameter. The local completed set changes
        // only when the cloud call succeeds.
        ParseCloud.callFunctionInBackground("androidFinishedChallengeCollage110", params, new FunctionCallback<Object>() {
            @Override
            public void done(final Object object, final ParseException e) {
                if (e == null) {
                    Set<String> set = AccountManager.getCompletedChallenges();
                    // If the account has no stored set yet, a new one is started, so the first
                    // completion gives a one-element set.
                    if (set == null) {
                        set = new HashSet<>();
                    }
                    set.add(collageId);
                    KeyValueStore.setStringSet("completed-challenges", set);
                }

                if (callbackRef.get() != null) {
                    callbackRef.get().done(object, e);
                }
            }
        });
    }

    /**
     * Builds an app-invite link by putting the collage's object id into the share URL path, with
     * the collage's invite preview image.
     */
    public static AppInviteContent buildInviteContent(PFCollage collage) {
        String url = String.format("http://share.collage-app.example/%s/FACEBOOK_APP_ID", collage.getObjectId());
        return new AppInviteContent.Builder()
                .setApplinkUrl(url)
                .setPreviewImageUrl(collage.getPreviewUrlForAppInvite())
                .build();
    }

    /**
     * onDownloaded receives the template as read from disk and the project built from it, in that
     * order.
     */
    public interface ChallengeCallback {
        void onDownloaded(CollageTemplate challenge, CollageTemplate project);

        void onError(Throwable t);
    }

    /**
     * Runs on a background thread through GenericTask; the result is handed to onSuccess, and
     * thrown exceptions go to onError.
     */
    static final class ChallengeDownloadTask extends GenericTask {
        WeakReference<ChallengeCallback> callback;
        PFCollage collage;

        public ChallengeDownloadTask(ChallengeCallback callback2) {
            if (callback2 != null) {
                this.callback = new WeakReference<>(callback2);
            }
        }

        @Override
        public Object runInBackground(Object[] params) throws Exception {
            final Context context = App.getContext();
            // Kept in a field so onError can find and delete this challenge's cache directory.
            collage = (PFCollage) params[0];
            String fileUrl = collage.getDataUrl();
            String collageDir = CacheDirectories.getInstance().getChallengeCollageDir(context, collage.getObjectId());

            // Progress messages are resolved but not passed to the callback
            if (callback != null && callback.get() != null) {
                callback.get();
                context.getString(R.string.challenge_template_download_progress_challenge_data);
            }

            // Only download if directory is empty
            if (FileUtils.isDirectoryEmpty(collageDir)) {
                String filePath = FileUtils.joinPath(collageDir, "temp.zip");
                // The listener receives this task so it can reach the task's callback while the
                // zip downloads.
                HttpUtils.downloadFile(fileUrl, filePath, new DataDownloadListener(this, context));
                FileUtils.unzip(filePath, collageDir);
                FileUtils.deleteFile(filePath);
            }

            if (callback != null && callback.get() != null) {
                callback.get();
                context.getString(R.string.challenge_template_download_progress_fuzel_data);
            }

            // Find the first subdirectory
            File collageDirectory = new File(collageDir);
            String realCollageDir = null;
            for (File file : collageDirectory.listFiles()) {
                if (file.isDirectory()) {
                    realCollageDir = file.getAbsolutePath();
                    break;
                }
            }

            CollageTemplate collage = ProjectStorage.loadProjectFromPath(FileUtils.joinPath(realCollageDir, "fuzel.json"));
            // The project id is derived from the template id, so downloading the same challenge
            // again reuses the same project id and image directory.
            CollageTemplate project = collage.copy();
            project.fuzelId = "challenge_template_" + collage.fuzelId;

            if (callback != null && callback.get() != null) {
                callback.get();
                context.getString(R.string.challenge_template_download_progress_fuzel_data);
            }

            // Copy images
            String challengeProjectDir = FileUtils.joinPath(realCollageDir, "images");
            String projectDir = FileUtils.joinPath(CacheDirectories.getInstance().getSubDir(context, null, project.fuzelId), "images");
            File projectDirFile = new File(projectDir);
            FileUtils.copyRecursively(new File(challengeProjectDir), projectDirFile);

            if (callback != null && callback.get() != null) {
                callback.get();
                context.getString(R.string.challenge_template_download_progress_fuzel_data);
            }

            // Set correct photo paths
            for (Mold mold : project.grid.cells) {
                PhotoItem photoItem = mold.photo;
                if (photoItem != null) {
                    String imagePath = FileUtils.joinPath(projectDir, FileUtils.getFileName(photoItem.name));
                    photoItem.setName(imagePath);
                }
            }

            // Saved before packages are fetched, so a package failure leaves the saved project in
            // place.
            ProjectStorage.saveProject(project);

            if (callback != null && callback.get() != null) {
                callback.get();
                context.getString(R.string.challenge_template_download_progress_fuzel_data);
            }

            // Only packages not yet downloaded are fetched; purchased ones are fetched in full,
            // the others as trials.
            List<PFPackage> packages = StoreManager.getInstance().getPackagesByIds(this.collage.getPackageIds());
            for (PFPackage pfp : packages) {
                if (pfp.isDownloaded()) continue;

                if (callback != null && callback.get() != null) {
                    callback.get();
                    context.getString(
                            R.string.challenge_template_download_progress_package,
                            pfp.getName());
                }

                Crashlytics.log(Log.DEBUG, "Challenge", "Downloading package " + pfp.getName() + " (" + pfp.getPackageId() + ")");
                boolean isTrial = !pfp.isPurchased();
                Crashlytics.log(Log.DEBUG, "Challenge", "isTrial = " + isTrial);
                boolean success = StoreManager.getInstance().downloadPackageNow(pfp.getPackageId(), isTrial);
                // Failures here call the ChallengeCallback directly and return null. onSuccess
                // then ignores the null result, and the cache directory is not deleted on this
                // path.
                if (!success) {
                    Crashlytics.log(Log.DEBUG, "Challenge", "Could not add download task");
                    if (callback != null && callback.get() != null) {
                        callback.get().onError(new Exception(
                                "Could not add download task of package " + pfp.getName()));
                    }
                    return null;
                }

                success = PackageDownloadTask.downloadPackage(pfp.getPackageId(), pfp.getType(), pfp.getPackageUrl(), new PackageDownloadListener(this, context, pfp));
                if (!success) {
                    Crashlytics.log(Log.DEBUG, "Challenge", "Could not download package");
                    if (callback != null && callback.get() != null) {
                        callback.get().onError(new Exception(
                                "Could not download package " + pfp.getName()));
                    }
                    return null;
                }
            }
            // Runs only after every needed package is present.
            ProjectStorage.repairProject(project);
            return new Pair<>(collage, project);
        }

        @Override
        public void onSuccess(Object result) {
            super.onSuccess(result);
            Pair<CollageTemplate, CollageTemplate> pair = (Pair) result;
            // A null pair comes from the package-failure returns above, which have already
            // reported their own error.
            if (pair != null && callback != null && callback.get() != null) {
                callback.get().onDownloaded(pair.first, pair.second);
            }
        }

        @Override
        public void onError(Throwable t) {
            // Deleting the directory forces a fresh download on the next try; a failure to delete
            // is only printed and does not stop the error report.
            super.onError(t);
            try {
                FileUtils.deletePath(CacheDirectories.getInstance().getChallengeCollageDir(App.getContext(), collage.getObjectId()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (callback != null && callback.get() != null) {
                callback.get().onError(t);
            }
        }
    }

    /**
     * Prepares the challenge for playing: it downloads without a progress listener and gives each
     * load a new GUID-based project id, so repeated loads create separate projects.
     */
    static final class ChallengeLoadTask extends GenericTask {
        WeakReference<ChallengeCallback> callback;
        PFCollage collage;

        public ChallengeLoadTask(ChallengeCallback callback2) {
            if (callback2 != null) {
                this.callback = new WeakReference<>(callback2);
            }
        }

        @Override
        public Object runInBackground(Object[] params) throws Exception {
            final Context context = App.getContext();
            this.collage = (PFCollage) params[0];
            String fileUrl = collage.getDataUrl();
            String collageDir = CacheDirectories.getInstance().getChallengeCollageDir(context, collage.getObjectId());

            // Only download if directory is empty
            if (FileUtils.isDirectoryEmpty(collageDir)) {
                String filePath = FileUtils.joinPath(collageDir, "temp.zip");
                HttpUtils.downloadFile(fileUrl, filePath, null);
                FileUtils.unzip(filePath, collageDir);
                FileUtils.deleteFile(filePath);
            }

            // Find the first subdirectory
            File collageDirectory = new File(collageDir);
            String realCollageDir = null;
            for (File file : collageDirectory.listFiles()) {
                if (file.isDirectory()) {
                    realCollageDir = file.getAbsolutePath();
                    break;
                }
            }

            CollageTemplate collage = ProjectStorage.loadProjectFromPath(FileUtils.joinPath(realCollageDir, "fuzel.json"));
            CollageTemplate project = new CollageTemplate();
            project.fuzelId = "challenge_" + IdGenerator.newGuid();

            // Copy images
            String challengeProjectDir = FileUtils.joinPath(realCollageDir, "images");
            String projectDir = FileUtils.joinPath(CacheDirectories.getInstance().getSubDir(context, null, project.fuzelId), "images");
            File projectDirFile = new File(projectDir);
            FileUtils.copyRecursively(new File(challengeProjectDir), projectDirFile);

            // Set correct photo paths
            CollageLayout grid = collage.grid.copy();
            for (Mold mold : grid.cells) {
                PhotoItem photoItem = mold.photo;
                if (photoItem != null) {
                    String imagePath = FileUtils.joinPath(projectDir, FileUtils.getFileName(photoItem.name));
                    photoItem.setName(imagePath);
                }
            }

            project.grid = grid;
            ProjectStorage.saveProject(project);

            return new Pair<>(collage, project);
        }

        /**
         * Unlike ChallengeDownloadTask, this never returns null, so the pair is read without a
         * null test.
         */
        @Override
        public void onSuccess(Object result) {
            super.onSuccess(result);
            Pair<CollageTemplate, CollageTemplate> pair = (Pair) result;
            if (callback != null && callback.get() != null) {
                callback.get().onDownloaded(pair.first, pair.second);
            }
        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
            try {
                FileUtils.deletePath(CacheDirectories.getInstance().getChallengeCollageDir(App.getContext(), collage.getObjectId()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (callback != null && callback.get() != null) {
                callback.get().onError(t);
            }
        }
    }

    /**
     * Builds the per-challenge preference key: id "abc" gives "challenge-done-abc".
     */
    public static String getCompletedKey(String id) {
        return "challenge-done-" + id;
    }

    public static boolean isChallengeDone(String id) {
        String key = getCompletedKey(id);
        // Reads that per-id flag from user preferences and treats a missing key as not done.
        return UserPreferences.getUserPreferences().getBoolean(key, false);
    }
}
