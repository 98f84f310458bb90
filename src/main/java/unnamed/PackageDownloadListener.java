/*
 * Progress listener for one store package that ChallengeDownloadTask fetches. Each report logs the
 * percentage and resolves a progress message with the package name, but only while the task's
 * callback is still alive. It returns false on every call.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.R;
import com.zalsavel.fuzel.store.data.PFPackage;

final class PackageDownloadListener implements HttpUtils.ProgressListener {
    final ChallengeManager.ChallengeDownloadTask task;
    final Context context;
    final PFPackage pfp;

    PackageDownloadListener(ChallengeManager.ChallengeDownloadTask task, Context context, PFPackage pfp) {
        this.task = task;
        this.context = context;
        this.pfp = pfp;
    }

    @Override
    public final boolean onProgress(float progress) {
        // The int cast truncates: progress 0.425 logs 42, not 43.
        Crashlytics.log(Log.DEBUG, "Challenge", "Download progress: " + ((int) (100.0F * progress)));
        // The task's callback field is null when the task was built with a null callback, so both
        // tests are needed.
        if (task.callback != null && task.callback.get() != null) {
            task.callback.get();
            context.getString(R.string.challenge_template_download_progress_package,
                    pfp.getName());
        }
        return false;
    }
}
