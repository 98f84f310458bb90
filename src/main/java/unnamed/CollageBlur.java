/*
 * Builds a small square collage bitmap from up to six photos in a background task and keeps the
 * two most recent results. blurPhotos drops uncached UriImage items, then either starts a BlurTask
 * or, while one is running, replaces the single pending task. When a task finishes, notifyDone
 * starts the pending task or clears the running flag. isRunning, runningTask and pendingTask are
 * the shared state that keeps only one task executing at a time.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.zalsavel.fuzel.app.App;
import com.zalsavel.fuzel.core.photo.PhotoItem;
import com.zalsavel.fuzel.core.photo.UriImage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollageBlur {
	private static volatile CollageBlur instance;

	/**
	 * Set by the compare-and-set in blurPhotos and cleared only in notifyDone when nothing is
	 * pending, so it stays true across the hand-off from a finished task to the pending one.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	private SizeF blurSize;
	private BlurTask runningTask;
	/**
	 * Holds only the latest request made while a task runs; each new call overwrites it, so
	 * requests in between are dropped.
	 */
	private BlurTask pendingTask;

	/**
	 * The previous result survives one more round; on the next success it is recycled and the
	 * current bitmap moves here.
	 */
	private Bitmap previousBitmap;
	private Bitmap currentBitmap;
	private WeakReference<Object> listener;

	public static CollageBlur getInstance() {
		if (instance == null) {
			synchronized (CollageBlur.class) {
				if (instance == null) {
					instance = new CollageBlur();
				}
			}
		}
		
		return instance;
	}

	private CollageBlur() {
		// Blur bitmap is a quarter of the screen width on each side
		Point displaySize = new Point();
		WindowManager wm = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(displaySize);

		// A 1080-pixel-wide display gives 270, so the collage is 270 by 270; integer division
		// truncates, so 1082 also gives 270.
		int dimen = displaySize.x / 4;
		blurSize = new SizeF(dimen, dimen);
	}

	public final void blurPhotos(List<PhotoItem> photos) {
		SizeF size = blurSize;
		List<PhotoItem> trimmed = new ArrayList<PhotoItem>();
		// UriImage items are kept only once cached; any other PhotoItem is kept as is.
		for (PhotoItem p : photos) {
			if (p instanceof UriImage) {
				UriImage m = (UriImage) p;
				if (m.isCached()) {
					trimmed.add(p);
				}
			} else {
				trimmed.add(p);
			}
		}

		// With nothing accepted the call logs and returns without touching the task state.
		if (trimmed.size() == 0) {
			Crashlytics.log(Log.DEBUG, "blur", "no photo is accepted");
			return;
		}

		// Only the caller that flips the flag from false to true starts a task; any other call
		// just replaces the pending one.
		if (isRunning.compareAndSet(false, true)) {
			Crashlytics.log(Log.DEBUG, "blur", "No task is running. Start a new task.");

			pendingTask = null;
			runningTask = new BlurTask(trimmed, size);
			runningTask.executeCompat();
		} else {
			Crashlytics.log(Log.DEBUG, "blur", "A task is running. Keep the last pending task.");
			pendingTask = new BlurTask(trimmed, size);
		}
	}

	static final class BlurTask extends GenericTask {
		private List<PhotoItem> photos;
		private SizeF targetSize;
		private int rows;
		private int columns;
		private int cellWidth;
		private int cellHeight;

		@Override
		public final Object runInBackground(Object[] params) throws Exception {
			int size = photos.size();
			Crashlytics.log(Log.DEBUG, "blur", "Started new task with " + size + " photos");

			// Columns are half the photo count, at least one, and rows grow from zero until the
			// grid holds every photo: 5 photos give 2 columns and 3 rows, 6 give 3 by 2, and 1
			// gives 1 by 1.
			columns = size / 2;
			if (columns == 0)
				columns = 1;

			while (columns * rows < size) {
				++rows;
			}

			// Truncation can leave a thin unfilled strip at the right and bottom edges; 270 over 2
			// columns gives 135-pixel cells.
			cellWidth = (int) (targetSize.width / columns);
			cellHeight = (int) (targetSize.height / rows);

			Bitmap image = Bitmap.createBitmap((int) targetSize.width, (int) targetSize.height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);

			for (int i = 0; i < size; ++i) {
				PhotoItem p = photos.get(i);
				Bitmap bitmap = BitmapUtils.decodeSampledBitmap(p.name, cellWidth, cellHeight);

				if (bitmap != null) {
					// The source rect is the decoded image's top-left corner clipped to one cell,
					// so a larger image is cropped, while a smaller one is stretched to fill the
					// cell.
					int width = Math.min(bitmap.getWidth(), cellWidth);;
					int height = Math.min(bitmap.getHeight(), cellHeight);;

					// Draw the photo in its own cell
					canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), getCellRect(i), null);

					// Fill a remaining empty cell of the grid with a duplicate
					if (columns * rows > size + i) {
						// With 5 photos in a 2 by 3 grid there are 6 cells, so only photo 0 is
						// also drawn into cell 5, because 6 > 5 + 0.
						canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), getCellRect(size + i), null);
					}

					// Recycled right after drawing, since its pixels now live in the collage.
					bitmap.recycle();
				} else {
					Crashlytics.log(Log.DEBUG, "blur", "cannot decode bitmap at " + p.name);
				}
			}

			return image;
		}

		@Override
		public final void onSuccess(Object o) {
			Bitmap image = (Bitmap) o;
			super.onSuccess(image);
			if (image != null) {
				CollageBlur instance = getInstance();
				// Results rotate: the older bitmap is recycled, current becomes previous, and the
				// new image becomes current.
				if (instance.previousBitmap != null && !instance.previousBitmap.isRecycled()) {
					instance.previousBitmap.recycle();
				}

				instance.previousBitmap = instance.currentBitmap;
				instance.currentBitmap = image;
				if (instance.listener != null && instance.listener.get() != null) {
					instance.listener.get();
				}
			}
		}

		@Override
		public final void onError(Throwable e) {
			super.onError(e);
			Logger.logDebugWithError("blur", "Task failed", e);
		}

		@Override
		public final void notifyDone() {
			super.notifyDone();

			// Hands off to the pending task without clearing isRunning, so blurPhotos keeps
			// queuing instead of starting a second task; the flag drops to false only when nothing
			// is pending.
			CollageBlur instance = getInstance();
			Crashlytics.log(Log.DEBUG, "blur", "A task finished");

			if (instance.pendingTask != null) {
				instance.runningTask = instance.pendingTask;
				instance.pendingTask = null;

				Crashlytics.log(Log.DEBUG, "blur", "Execute pending task");
				instance.runningTask.executeCompat();
			} else {
				instance.isRunning.set(false);
				instance.runningTask = null;
			}
		}

		public BlurTask(List<PhotoItem> photoItems, SizeF dimensions) {
			// Only the first six photos are used; subList is a view of the list blurPhotos builds
			// fresh for each task.
			if (photoItems.size() > 6) {
				photos = photoItems.subList(0, 6);
			} else {
				photos = photoItems;
			}

			targetSize = dimensions;
		}

		/**
		 * Maps a cell index to its pixel rect in row-major order: with 2 columns and 135 by 90
		 * cells, index 3 is row 1, column 1, giving (135, 90, 270, 180); an index past the grid
		 * gives null.
		 */
		private Rect getCellRect(int pos) {
			int size = columns * rows;
			if (pos >= size) {
				return null;
			}

			int row = pos / columns;
			int col = pos % columns;
			return new Rect(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
		}
	}
}
