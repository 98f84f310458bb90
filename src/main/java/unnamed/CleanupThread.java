/*
 * Deletes leftover project data on a background-priority thread and then stops the owning service.
 * It first removes every directory returned by ProjectStorage.listProjectDirs. It then walks the
 * persisted background tasks, reading each task's runnable as a FolderEntry, deleting that folder
 * and removing the task from the queue. The task walk ends early once SessionConfig.initialized is
 * set. Finally it clears the service's faceDetectionThread while holding the service's lock and
 * calls stopSelf with the start id it was given.
 */
package unnamed;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.services.BackgroundTask;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public final class CleanupThread extends Thread {
    private static final boolean debug = BuildFlags.debug;

    /**
     * Held weakly so this thread does not keep the service alive; if the service has been
     * collected, the final stop step is skipped.
     */
    private WeakReference<FuzelBackgroundService> serviceRef;
    private int startId;


    public CleanupThread(FuzelBackgroundService service, int startId) {
        serviceRef = new WeakReference<>(service);
        this.startId = startId;
    }

    @Override
    public final void run() {
        if (debug) {
            Crashlytics.log(Log.DEBUG, "CleanupThread", "Running cleanup thread...");
        }
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // clear junk project folders; a failure here must not stop the task cleanup below
        try {
            List<File> dirs = ProjectStorage.listProjectDirs();
            if (dirs != null) {
                for (File dir : dirs) {
                    // recursively delete all files
                    FileUtils.deleteRecursively(dir);
                }
            }
        } catch (Exception e) {
            if (debug) {
                Crashlytics.log(Log.WARN, "CleanupThread", "Failed to cleanup junk collages");
            }
        }

        List<BackgroundTask> tasks = BackgroundTaskLoader.loadBackgroundTasks();

        if (tasks != null) {
            for (BackgroundTask task : tasks) {
                if (task != null) {
                    try {
                        // A task whose runnable is not a FolderEntry throws here and is caught
                        // below, and because task.delete() comes later, such a task stays in the
                        // queue.
                        FolderEntry folderEntry = (FolderEntry) task.getRunnable();
                        if (debug) {
                            Crashlytics.log(Log.DEBUG, "CleanupThread", String.format("Task#%d Deleting folder %s", task.getId(), folderEntry.folderName));
                        }
                        File dir = new File(folderEntry.folderName);
                        if (dir.exists()) {
                            FileUtils.deleteRecursively(dir);
                        }

                        // delete task from background task queue
                        task.delete();
                    } catch (Exception e) {
                        // ensure that single task is not going to make the cleanup tasks halt
                        if (debug) {
                            Crashlytics.log(Log.WARN, "CleanupThread", "Failed to run cleanup task#" + task.getId());
                        }
                    }
                }

                // stop the cleanup once the app is running
                if (SessionConfig.initialized.get()) {
                    if (debug) {
                        Crashlytics.log(Log.DEBUG, "CleanupThread", "App is running. Terminate cleanup.");
                    }
                    // The flag is checked only after a task has been handled. With three tasks and
                    // the app starting during the first, only the first is processed.
                    break;
                }
            }
        }

        FuzelBackgroundService service = serviceRef == null ? null : serviceRef.get();
        if (service != null) {
            synchronized (service) {
                service.faceDetectionThread = null;
            }
            service.stopSelf(startId);
        }

        if (debug) {
            Crashlytics.log(Log.DEBUG, "CleanupThread", "Cleanup thread stopped");
        }
    }
}
