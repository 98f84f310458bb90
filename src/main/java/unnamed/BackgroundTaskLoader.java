/*
 * Restores persisted background tasks whose runnable is a FolderEntry, rebuilding each task's
 * runnable from its stored extra data.
 */
package unnamed;

import android.database.sqlite.SQLiteException;

import com.activeandroid.query.Select;
import com.zalsavel.fuzel.services.BackgroundTask;

import java.util.List;

public final class BackgroundTaskLoader {
    public static List<BackgroundTask> loadBackgroundTasks() {
        final String className = FolderEntry.class.getCanonicalName();
        // Rows are matched by FolderEntry's canonical class name, so moving or renaming that class
        // stops older stored rows from matching.
        String whereClause = "runnableName = '" + className + "'";
        List<BackgroundTask> tasks = null;
        try {
            tasks = new Select().from(BackgroundTask.class).where(whereClause).execute();
        } catch (SQLiteException e) {
            Logger.logWarningWithError("TaskManager", "Cannot query BackgroundTask", e);
            // Returns null, not an empty list, when the query fails, so callers must check for
            // null.
            return tasks;
        } catch (Exception ex) {
            ex.printStackTrace();
            return tasks;
        }

        for (BackgroundTask task : tasks) {
            task.setRunnable(new FolderEntry(task.mExtra));
        }

        return tasks;
    }
}
