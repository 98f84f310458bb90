/*
 * Finishes a network refresh after the downloaded challenges have been re-pinned locally. On
 * success it records the cache time and empties the manager's in-memory cache, so the next disk
 * load queries the new pin. Either way it hands the network list and the save error to the wrapped
 * callback.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.List;

final class CacheSaveCallback implements SaveCallback {
    final NetworkChallengesCallback networkCallback;
    final List challenges;

    CacheSaveCallback(NetworkChallengesCallback networkCallback, List challenges) {
        this.networkCallback = networkCallback;
        this.challenges = challenges;
    }

    @Override
    public final void done(ParseException e) {
        Crashlytics.log(Log.DEBUG, "Challenge", "cache done");
        if (e == null) {
            CacheTimestamps timestamps = CacheTimestamps.getInstance();
            // If the timestamp store is absent, the cache time is not recorded, but the rest of
            // the success path still runs.
            if (timestamps.store != null) {
                CacheTimestamps.storeCacheTime("challenge-cache-time", timestamps.store.lastUsedDate);
            }
            // Nulling both fields makes hasCachedChallenges false, which forces
            // loadChallengesFromDisk to read the freshly replaced pin instead of serving the old
            // list.
            networkCallback.manager.cachedChallenges = null;
            networkCallback.manager.challengesById = null;
        }
        Crashlytics.log(Log.DEBUG, "Challenge", "callback: " + networkCallback.callback);
        Crashlytics.log(Log.DEBUG, "Challenge", "collages: " + challenges.size());
        // The callback gets the raw network list, not the filtered local one; in
        // loadChallengesFromNetwork that callback then reloads from disk itself.
        if (networkCallback.callback != null) {
            networkCallback.callback.done(challenges, e);
        }
    }
}
