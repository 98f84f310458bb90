/*
 * Progress listener that ChallengeDownloadTask passes while downloading a challenge's data zip. On
 * each report it resolves the challenge-data progress string, but only while the task's callback
 * is still alive. It returns false on every call.
 */
package unnamed;

import android.content.Context;

import com.zalsavel.fuzel.app.R;

final class DataDownloadListener implements HttpUtils.ProgressListener {
    final ChallengeManager.ChallengeDownloadTask task;
    final Context context;

    DataDownloadListener(ChallengeManager.ChallengeDownloadTask task, Context context) {
        this.task = task;
        this.context = context;
    }

    @Override
    public final boolean onProgress(float progress) {
        // The task's callback field stays null when the task was built with a null callback, so
        // both tests are needed.
        if (task.callback != null && task.callback.get() != null) {
            task.callback.get();
            context.getString(R.string.challenge_template_download_progress_challenge_data);
        }
        return false;
    }
}
