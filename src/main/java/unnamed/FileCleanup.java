/*
 * Tracks a working file path, a snapshot index and a list of pending paths in static fields, and
 * queues BackgroundTask deletions of snapshot folders that are no longer needed. setCurrentFile
 * starts tracking a path, addPendingPath advances the index and schedules the older snapshot for
 * deletion, and flushPending schedules the first snapshot and the layout-items cache before
 * resetting the tracked path. commitCurrentPath and updateCleanupSize record a combined size in
 * the frame preview cache, and the latter deletes the snapshot stored under the old size when it
 * grows.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.services.BackgroundTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles file cleanup
 */
public final class FileCleanup {
	private static String currentPath;
	private static List<String> pendingPaths;
	/**
	 * Read once when the class loads.
	 */
	private static final boolean debugEnabled = BuildFlags.debug;

	public static String currentFilePath = "";
	public static int currentFileIndex = -1;

	/**
	 * -1 means no size recorded yet; updateCleanupSize schedules no deletion while the old value
	 * is negative.
	 */
	private static long cleanupSize = -1;
	private static AssetFilter cleanupMode = AssetFilter.ALL;

	/**
	 * Starts a fresh list of pending paths.
	 */
	public static void resetPending() {
		pendingPaths = new ArrayList<String>();
	}

	/**
	 * Forgets the pending paths and the current path.
	 */
	public static void clearPending() {
		currentPath = null;
		pendingPaths = null;
	}

	public static void setCurrentFile(String path, int fileIdx) {
		// A null path gets a freshly generated id and a negative index is clamped to 0, so later
		// reads never start from a negative index.
		currentFilePath = path == null ? IdGenerator.newUuidValue() : path;
		currentFileIndex = fileIdx < 0 ? 0 : fileIdx;

		ImageCacheService.getInstance().getTemplateCacheManager()
				.readString(currentFilePath, currentFileIndex);
	}

	public static void flushPending() {
		// Skipped while no file is tracked, which is the initial state and the state after an
		// earlier flush, since both leave the path as an empty string.
		if (!TextUtils.isEmpty(currentFilePath)) {
			String firstSnapshot = ImageCacheService.getInstance().getTemplateCacheManager().readStringOrDefault(currentFilePath, -1);
			scheduleDelete(firstSnapshot);

			CacheDirectories.getInstance();
			scheduleDelete(CacheDirectories.getLayoutItemsCache(App.getContext(), currentFilePath));

			currentFilePath = "";
			currentFileIndex = -1;
		}
	}

	/**
	 * Records a pending path and schedules cleanup of the previous snapshot.
	 */
	public static void addPendingPath(String path) {
		// The snapshot at the current index is read before the index advances, so it is the one
		// scheduled for deletion.
		String lastFilePath = ImageCacheService.getInstance().getTemplateCacheManager()
				.readStringOrDefault(currentFilePath, currentFileIndex);
		++currentFileIndex;
		ImageCacheService.getInstance().getTemplateCacheManager()
				.readString(currentFilePath, currentFileIndex);

		scheduleDelete(lastFilePath);

		// Created on demand, so this still works after clearPending has set the list to null.
		if (pendingPaths == null) {
			pendingPaths = new ArrayList<String>();
		}

		pendingPaths.add(path);
	}

	/**
	 * Queues a background cleanup task for the given folder.
	 */
	private static void scheduleDelete(String folderPath) {
		// Null paths are ignored, and the debug log is written only when BuildFlags.debug was set.
		if (folderPath != null) {
			if (debugEnabled) {
				Crashlytics.log(Log.DEBUG, "Cleanup", "Schedule a cleanup task for " + folderPath);
			}

			File folder = new File(folderPath);
			FolderEntry fileSnapshots = new FolderEntry(folder);
			BackgroundTask task = new BackgroundTask(fileSnapshots);
			task.save();
		}
	}

	public static void commitCurrentPath(String path, long baseSize, long extraSize) {
		currentPath = path;
		// The sum is narrowed to int when stored, so totals above Integer.MAX_VALUE wrap around.
		cleanupSize = baseSize + extraSize;

		ImageCacheService.getInstance().getFramePreviewCacheManager()
				.putInt(currentPath, (int) cleanupSize);

		if (pendingPaths != null) {
			for (String pendingPath : pendingPaths) {
				ProjectStorage.projectExists(pendingPath);
			}

			// Cleared rather than set to null, so later addPendingPath calls reuse the same list.
			pendingPaths.clear();
		}
	}

	public static void updateCleanupSize(String path, long baseLevel, long extraSize) {
		long lastSize = cleanupSize;
		cleanupSize = baseLevel + extraSize;

		ImageCacheService.getInstance().getFramePreviewCacheManager()
				.putInt(path, (int) cleanupSize);

		// Deletion is scheduled only when the size grew from a recorded value: going from 3 to 5
		// schedules the entry stored under 3, while a first call from -1 or any shrink schedules
		// nothing.
		if (lastSize < cleanupSize && lastSize >= 0) {
			String snapshot = ImageCacheService.getInstance().getFramePreviewCacheManager()
					.getString(path, (int) lastSize);
			scheduleDelete(snapshot);
		}
	}

	public static AssetFilter getCleanupMode() {
		return cleanupMode;
	}

	public static String getCurrentPath() {
		return currentPath;
	}
}
