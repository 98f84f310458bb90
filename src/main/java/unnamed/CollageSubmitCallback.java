/*
 * Second stage of a user-collage submission, run when an earlier save finishes. If that save
 * failed, it logs the error and passes it straight to the weakly held caller callback. Otherwise
 * it builds a PFUserCollage object from the collage id, name, image file, share tools, used
 * package ids and app version, and saves it in the background. The outcome of that second save,
 * success or error, goes to the same callback, if the callback has not been garbage-collected.
 */
package unnamed;

import android.util.Log;
import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public final class CollageSubmitCallback implements SaveCallback {
    final ChallengeManager manager;
    /**
     * Weak, so a caller that has gone away is skipped; the stored object is cast to SaveCallback
     * when used.
     */
    final WeakReference callback;
    final String collageId;
    final String collageName;
    final ParseFile collageImage;
    final List shareTools;
    final List usedPackageIds;

    public CollageSubmitCallback(ChallengeManager manager, WeakReference callback, String collageId, String collageName, ParseFile collageImage, List shareTools, List usedPackageIds) {
        this.manager = manager;
        this.callback = callback;
        this.collageId = collageId;
        this.collageName = collageName;
        this.collageImage = collageImage;
        this.shareTools = shareTools;
        this.usedPackageIds = usedPackageIds;
    }

    @Override
    public final void done(ParseException e) {
        // No PFUserCollage is created when the earlier save failed.
        if (e != null) {
            ErrorLogger.logError("Challenge", "Failed to submit user collage", e);
            if (callback.get() != null) {
                ((SaveCallback) callback.get()).done(e);
            }
            return;
        }

        ParseObject userCollage = new ParseObject("PFUserCollage");
        // Stored as "Android " followed by the app's version name, which keeps Android submissions
        // apart in the shared class.
        userCollage.put("appVersion", "Android " + VersionInfo.getVersionName(App.getContext()));
        userCollage.put("collageID", collageId);
        userCollage.put("collageName", collageName);
        userCollage.put("collageImage", collageImage);
        userCollage.put("shareTools", shareTools);
        userCollage.put("usedPackageIDs", usedPackageIds);
        // Each outcome is logged: failures through ErrorLogger, success at info level; then the
        // caller is told either way.
        userCollage.saveInBackground(new SaveCallback() {
            @Override
            public final void done(ParseException e2) {
                if (e2 != null) {
                    ErrorLogger.logError("Challenge", "Failed to submit user collage", e2);
                } else {
                    Crashlytics.log(Log.INFO, "Challenge", "User collage was submitted successfully");
                }
                // The weak reference is checked again here, because the caller may have been
                // collected during the background save.
                if (CollageSubmitCallback.this.callback.get() != null) {
                    ((SaveCallback) CollageSubmitCallback.this.callback.get()).done(e2);
                }
            }
        });
    }
}
