package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalsavel.fuzel.app.App;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The bitmap pools and caches as the app configures them: a pooled bitmap comes back for reuse
 * when its last holder lets go, pools stop growing at their size and evict their oldest, the
 * canvas memory cache drops a bitmap nobody holds, and the disk cache prunes the least used files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPoolsTest {

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void aReleasedBitmapGoesBackToItsPoolAndIsReusedUntilThePoolCloses() {
        // The export pool (AppBitmapPools): two bitmaps at most
        BitmapPool pool = new PacketBitmapPool(2);
        Bitmap first = pool.obtain(1000, 1000, true);
        RecyclableBitmapEntry entry = BaseBitmapJob.wrapBitmap(pool, first, "fuzel_1");
        BitmapEntry copy = entry.replicate();
        // A second holder of the same bitmap keeps it out of the pool
        entry.recycle();
        assertEquals(0, pool.entryCount());
        copy.recycle();
        assertEquals(1, pool.entryCount());
        assertFalse(first.isRecycled());

        // A smaller request reuses it, cleared
        Bitmap again = pool.obtain(800, 600, true);
        assertSame(first, again);
        assertEquals(800, again.getWidth());
        assertEquals(Color.TRANSPARENT, again.getPixel(10, 10));
        assertNotNull(pool.obtain(1000, 1000, true));
        // Both allocated and out: the pool doesn't grow past its size
        assertNull(pool.obtain(10, 10, true));

        // Closed, it takes nothing back: a release recycles the bitmap
        RecyclableBitmapEntry out = BaseBitmapJob.wrapBitmap(pool, again, "fuzel_2");
        pool.close(true);
        out.recycle();
        assertTrue(again.isRecycled());
        assertEquals(0, pool.entryCount());
        // Reopened, it allocates again
        pool.open();
        assertNotNull(pool.obtain(10, 10, true));
    }

    @Test
    public void aFullPoolEvictsItsOldestBitmap() {
        // The renderer's private pool and the pre-render pool (which doesn't recycle)
        BitmapPool lru = new LruBitmapPool(2);
        Bitmap a = bitmap(100, 100);
        Bitmap b = bitmap(50, 50);
        Bitmap c = bitmap(200, 200);
        lru.put(a);
        lru.put(b);
        lru.put(c);
        assertEquals(2, lru.entryCount());
        assertTrue(a.isRecycled());
        // The newest bitmap large enough is reused
        assertSame(c, lru.obtain(40, 40, false));
        assertSame(b, lru.obtain(40, 40, false));
        assertNull(lru.obtain(40, 40, false));

        BitmapPool scratch = AppBitmapPools.getInstance().getScratchPool();
        scratch.clear(false);
        Bitmap kept = bitmap(10, 10);
        scratch.put(kept);
        for (int i = 0; i < 6; i++) {
            scratch.put(bitmap(10, 10));
        }
        assertFalse(kept.isRecycled());
        scratch.clear(false);
    }

    @Test
    public void theCanvasMemoryCacheDropsABitmapOnceNothingHoldsIt() {
        BitmapMemCacheManager manager = ImageCacheService.getInstance().getBitmapMemCacheManager();
        // As the canvas opens: cleared and unlocked
        manager.reset();
        BitmapCache canvas = manager.getValue();
        Bitmap bitmap = bitmap(20, 20);
        assertTrue(canvas.put("mold_a", bitmap));
        // A key already cached is not replaced
        assertFalse(canvas.put("mold_a", bitmap(20, 20)));
        BitmapEntry first = canvas.get("mold_a");
        BitmapEntry second = canvas.get("mold_a");
        assertSame(bitmap, second.bitmap);
        first.recycle();
        assertTrue(canvas.containsKey("mold_a"));
        second.recycle();
        assertFalse(canvas.containsKey("mold_a"));
        assertTrue(bitmap.isRecycled());

        // The layout previews' cache keeps what it was given until it is cleared
        BitmapCache previews = new MemoryBitmapCache(0, false);
        previews.put("layout_1", bitmap(20, 20));
        previews.get("layout_1").recycle();
        assertTrue(previews.containsKey("layout_1"));
    }

    @Test
    public void theDiskCachePrunesTheLeastRecentlyUsedFiles() {
        // As the filter previews' cache is made (MiscImageCacheManager): 5,000,000 pixels
        BitmapCache disk = new DiskBitmapCache(new File(App.getContext().getCacheDir(), "filter_preview_cache"),
                5_000_000L, Bitmap.CompressFormat.JPEG, 50, 0);
        // A renderer probes the cache before it renders and writes
        assertNull(disk.get("preview_0"));
        for (int i = 0; i < 4; i++) {
            assertTrue(disk.put("preview_" + i, bitmap(1000, 1000)));
        }
        // Read back as a new bitmap; the read counts as a use
        BitmapEntry read = disk.get("preview_0");
        assertEquals(1000, read.bitmap.getWidth());
        read.recycle();
        assertTrue(disk.containsKey("preview_0"));

        // The fifth would reach the limit: the least recently used goes, down to under 90 %
        assertTrue(disk.put("preview_4", bitmap(1000, 1000)));
        assertEquals(4, disk.entryCount());
        assertTrue(disk.containsKey("preview_0"));
        assertFalse(disk.containsKey("preview_1"));
        assertNull(disk.get("preview_1"));
        assertTrue(disk.containsKey("preview_4"));

        // A cache whose first call is a write keeps what it is given
        BitmapCache labels = new DiskBitmapCache(new File(App.getContext().getCacheDir(), "label_cache"),
                -1, Bitmap.CompressFormat.PNG, 100, 0);
        assertTrue(labels.put("label_0", bitmap(10, 10)));
        assertTrue(labels.containsKey("label_0"));
    }
}
