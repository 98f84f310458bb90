/*
 * Receives the result of getChallenge for loadChallenge. An error goes to the weakly held
 * ChallengeCallback's onError. A fetched collage starts a ChallengeLoadTask that unpacks it and
 * builds a new project. Both done overloads funnel into handleResult. If the ChallengeCallback has
 * been garbage-collected, the result is dropped silently.
 */
package unnamed;

import com.zalsavel.fuzel.store.data.PFCollage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.lang.ref.WeakReference;

public final class ChallengeFetchCallback implements GetCallback {
    final ChallengeManager manager;
    /**
     * Weak, so this callback does not keep the caller alive; the caller must hold its own
     * reference until a result arrives.
     */
    final WeakReference callbackRef;

    public ChallengeFetchCallback(ChallengeManager manager, WeakReference callbackRef) {
        this.manager = manager;
        this.callbackRef = callbackRef;
    }

    @Override
    public final void done(ParseObject object, ParseException e) {
        handleResult((PFCollage) object, e);
    }

    /**
     * Generic overload; the casts assume the object is a PFCollage and the throwable a
     * ParseException, so other types throw ClassCastException.
     */
    @Override
    public final void done(Object o, Throwable e) {
        handleResult((PFCollage) o, (ParseException) e);
    }

    private void handleResult(PFCollage object, ParseException e) {
        if (e != null) {
            if (callbackRef.get() != null) {
                ((ChallengeManager.ChallengeCallback) callbackRef.get()).onError(e);
            }
            return;
        }
        if (callbackRef.get() != null) {
            new ChallengeManager.ChallengeLoadTask((ChallengeManager.ChallengeCallback) callbackRef.get()).executeCompat(new Object[]{object});
        }
    }
}
