/*
 * Handles the server query started by loadChallengesFromNetwork. On success it replaces the
 * objects pinned under "challenges" with the returned list, and CacheSaveCallback carries on once
 * the pin is saved. On failure it forwards the list and error to the wrapped callback immediately.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

final class NetworkChallengesCallback implements FindCallback<PFCollage> {
    final ChallengeManager manager;
    /**
     * Held strongly, which keeps loadChallengesFromNetwork's inner callback alive until the query
     * and pinning finish.
     */
    final FindCallback callback;

    NetworkChallengesCallback(ChallengeManager manager, FindCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void done(List<PFCollage> list, ParseException e) {
        if (e == null) {
            if (ChallengeManager.DEBUG) {
                Crashlytics.log(Log.DEBUG, "Challenge", "Challenges loaded from network");
            }
            // The wrapped callback is not called here on success; CacheSaveCallback calls it after
            // the replacement is saved, with the network list and any save error.
            ParseHelper.replacePinned("challenges", list, new CacheSaveCallback(this, list));
        } else if (callback != null) {
            callback.done(list, e);
        }
    }
}
