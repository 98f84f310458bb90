package unnamed;

import static com.zalsavel.fuzel.app.AppTests.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zalsavel.fuzel.services.BackgroundTask;
import com.zalsavel.fuzel.services.FuzelBackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cache folders of a closed template session are queued as BackgroundTask rows (ActiveAndroid)
 * and deleted later by the background service's cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskLoaderTest {

    @Test
    public void closedSessionFoldersAreQueuedAndCleanedUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A template picker session: its layout previews cached, then the picker closed
        FileCleanup.setCurrentFile(null, 0);
        final File previews = new File(CacheDirectories.getLayoutItemsCache(app, FileCleanup.currentFilePath));
        new File(previews, "layout_0.jpg").createNewFile();
        FileCleanup.flushPending();

        List<String> queued = new ArrayList<>();
        for (BackgroundTask task : BackgroundTaskLoader.loadBackgroundTasks())
            queued.add(((FolderEntry) task.getRunnable()).folderName);
        assertTrue(queued.contains(previews.getAbsolutePath()));

        // The service's cleanup deletes the folder and its task
        FuzelBackgroundService.startFaceDetection();
        Intent cleanup = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FuzelBackgroundService.class, cleanup).create().startCommand(0, 1);
        waitFor(() -> !previews.exists() && BackgroundTaskLoader.loadBackgroundTasks().isEmpty());
    }
}
