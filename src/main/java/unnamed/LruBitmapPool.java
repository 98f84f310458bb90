/*
 * Keeps reusable bitmaps in the list inherited from BitmapPool, adding at the end and evicting
 * from the front when full. obtain scans from the newest entry back. Before KitKat it takes the
 * first bitmap of exactly the requested size; from KitKat on it takes one whose allocation is
 * large enough and reconfigures it. If none fits and create is set, a new bitmap is allocated.
 * Mutable results are erased before they are handed out. In a size-fixed pool, whichever method
 * first sees a bitmap sets the pool's width and height from it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.util.Log;

public final class LruBitmapPool extends BitmapPool {
        private static final boolean debugLogging = DebugFlags.enabled;

        public LruBitmapPool(int maxSize, int width, int height, int memoryClass) {
            super(maxSize, width, height, memoryClass);
        }

        public LruBitmapPool(int maxSize) {
            super(maxSize);
        }

    @TargetApi(19)
    @Override
    public final Bitmap obtain(int width, int height, boolean create) {
        synchronized (this) {
            Bitmap bm = null;
            // Scanning from the end tries the most recently inserted bitmaps first.
            for (int i = pool.size() - 1; i >= 0; i--) {
                bm = pool.get(i);
                if (PlatformFeatures.beforeKitKat) {
                    if (bm.getWidth() == width && bm.getHeight() == height) {
                        bm = pool.remove(i);
                        if (debugLogging) {
                            Log.d(getTag(), "Bitmap retrieved. Pool size: " + pool.size());
                        }
                        break;
                    }
                } else {
                    // Bytes needed for the requested size in the pool's config. If bytesPerPixel
                    // gives 4, a 100x50 request needs 20000 bytes, and any pooled bitmap with at
                    // least that allocation is reconfigured to 100x50.
                    int requestBitmapSize = width * height * BitmapUtils.bytesPerPixel(config);
                    if (bm.getAllocationByteCount() >= requestBitmapSize) {
                        bm = pool.remove(i);
                        bm.reconfigure(width, height, config);
                        if (debugLogging) {
                            Log.d(getTag(), String.format(
                                    "Bitmap with allocated byte count %d retrieved for the requested bitmap size (%d, %d). Pool size: %d",
                                    bm.getAllocationByteCount(), width, height, pool.size()));

                        }
                        break;
                    }
                }
                // Reset at the end of each non-matching pass, so a bitmap that did not fit is
                // never returned when the loop runs out.
                bm = null;
            }
            if (bm == null && create) {
                if (debugLogging) {
                    if (pool.size() > 0) {

                        Log.d(getTag(), String.format("Pool not empty but no matched bitmap found. Create a new one with size (%d, %d)", width, height));
                    } else {
                        Log.d(getTag(), String.format("Pool is empty. Create a new bitmap with size (%d, %d)", width, height));

                    }

                }
                bm = Bitmap.createBitmap(width, height, config);
                // A size-fixed pool with no size yet adopts the dimensions of the first bitmap it
                // creates.
                if (fixedSize && this.width < 0 && this.height < 0) {
                    this.width = width;
                    this.height = height;
                }
            }

            if (bm != null && bm.isMutable()) {
                // ARGB_8888 bitmaps get alpha switched on, so the erase to colour 0 leaves them
                // transparent.
                if (config == Bitmap.Config.ARGB_8888) {
                    bm.setHasAlpha(true);
                }
                // Clear the bitmap to transparent
                bm.eraseColor(0);
            }
            return bm;
        }
    }

        @Override
        protected final void insert(Bitmap bitmap) {
            // Closed pools ignore inserts, as do null or already recycled bitmaps.
            if (!closed.get() && bitmap != null && !bitmap.isRecycled()) {
                // Update width and height if this is the first insertion to a size-fixed pool
                if (fixedSize && width < 0 && height < 0) {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }

                // The oldest bitmap at index 0 is dropped to make room, and is recycled only when
                // autoRecycle is set.
                if (isFull()) {
                    if (debugLogging) {
                        Log.d(getTag(), "Pool is full, should remove the first item. Pool size: " + pool.size());
                    }
                    Bitmap recycledBitmap = pool.remove(0);
                    if (autoRecycle && recycledBitmap != null && !recycledBitmap.isRecycled()) {
                        recycledBitmap.recycle();
                    }
                }
                pool.add(bitmap);
            }
        }

    }
