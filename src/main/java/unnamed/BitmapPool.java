package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps bitmaps for reuse. The list is touched only while holding this lock, and a fixed-size pool
 * keeps only one width by height.
 */
public class BitmapPool extends AbstractBitmapTracker {	
	private static final boolean DEBUG = DebugFlags.enabled;
	
	// The pool holding the bitmaps
	protected final ArrayList<Bitmap> pool;
	// Max pool size. Used as limit for filling pool
	protected final int maxSize;
	protected final boolean fixedSize;
	// Used as debug label in log
	protected String TAG = "BitmapPool";
	protected WeakReference<Releasable> listenerRef;
	// Bitmap configuration
	protected Bitmap.Config config = Bitmap.Config.ARGB_8888;
	// Bitmap width
	protected int width;
	// Bitmap height
	protected int height;
	// Automatically recycle bitmaps that are cleared or evicted
	protected boolean autoRecycle = true;
	/** Closed state */
	protected AtomicBoolean closed = new AtomicBoolean(false);
	


	/**
	 * A width and height of -1 mean the size is still unknown; for fixed-size pools, the first
	 * bitmap inserted or created sets it.
	 */
	private BitmapPool(int width, int height, int maxSize, Bitmap.Config config, boolean fixedSize) {
	    this.width = width;
        this.height = height;
        this.maxSize = maxSize;
        this.config = config;
        this.fixedSize = fixedSize;
        pool = new ArrayList<Bitmap>(maxSize);
    }

    public BitmapPool(int width, int height, int maxSize) {
        this(width, height, maxSize, Bitmap.Config.ARGB_8888, true);
    }

	/**
	 * 
	 * @param width Width of bitmap
	 * @param height Height of bitmap
	 * @param maxSize Max pool size
	 * @param initialSize Initial size of pool
	 */
	public BitmapPool(int width, int height, int maxSize, int initialSize) {
	    this(width, height, maxSize);

		// Pre-fill the pool, up to maxSize
		int count = Math.min(initialSize, maxSize);
        Bitmap bitmap;
        for (int i = 0; i < count; i++) {
            if (DEBUG) Log.d(TAG, "Initializing bitmap pool " + TAG);
            bitmap = Bitmap.createBitmap(width, height, config);
            pool.add(bitmap);
        }
	}
	
    public BitmapPool(int maxSize) {
        // Not fixed-size: bitmaps of any size are kept and matched by take(width, height, ...).
        this(-1, -1, maxSize, Bitmap.Config.ARGB_8888, false);
    }
	
	/**
	 * Disable auto recycling of bitmap when cleared or evicted from pool
	 */
	public final void disableAutoRecycle() {
		autoRecycle = false;
	}

	public Bitmap take() {
		synchronized(this) {
			IoUtils.checkState(fixedSize);
			Bitmap bitmap = null;
			int s = pool.size();
			if (s > 0) {
				// Takes the newest bitmap from the end, while eviction removes from the front, so
				// the oldest bitmaps leave first.
				bitmap = pool.remove(s - 1);
			}
			if (bitmap != null && DEBUG) Log.d(TAG, "Bitmap retrieved. Pool size: " + pool.size());
			
			// Clearing bitmap
			if (bitmap != null && bitmap.isMutable()) {
			    bitmap.eraseColor(Color.TRANSPARENT);
			}
			return bitmap;
		}
	}
	
    @TargetApi(12)
    public Bitmap obtain(int width, int height, boolean createNewBitmapIfNotFound) {
        synchronized(this) {
            Bitmap bitmap = null;
            int count = pool.size();
            // Searches newest first, and the first exact size match wins. The config is not
            // compared.
            for (int i = count - 1; i >= 0; --i) {
                Bitmap b = pool.get(i);
                if (b.getWidth() == width && b.getHeight() == height) {
                    bitmap = pool.remove(i);
                    if (DEBUG) Log.d(TAG, "Bitmap retrieved. Pool size: " + pool.size());
                    break;
                }
            }
            
            // Requested bitmap is not found, so create a new one
            if (bitmap == null && createNewBitmapIfNotFound) {
                if (DEBUG) {
                    if (pool.size() > 0)
                        Log.d(TAG, "Pool not empty but no matched bitmap found. Create a new one");
                    else 
                        Log.d(TAG, "Pool is empty. Create a new bitmap");
                }
                // The new bitmap uses the pool's config and is not added to the pool.
                bitmap = Bitmap.createBitmap(width, height, config);
                if (fixedSize && this.width < 0 && this.height < 0) {
                    this.width = width;
                    this.height = height;
                }
            }
            
            /*
             * Clearing bitmap
             */
            if (bitmap != null && bitmap.isMutable()) {
                
                if (config == Bitmap.Config.ARGB_8888) {
                    // Ensures the bitmap has alpha, so erasing to TRANSPARENT gives real
                    // transparency.
                    bitmap.setHasAlpha(true);
                }
                
                bitmap.eraseColor(Color.TRANSPARENT);
            }
            
            return bitmap;
        }
    }
    
    public void put(Bitmap bitmap) {
        // Null or recycled bitmaps are dropped without touching the pool.
        if (bitmap != null && !bitmap.isRecycled()) {
            synchronized(this) {
                insert(bitmap);
            }
            if (DEBUG) Log.d(TAG, "Bitmap recycled. Pool size: " + pool.size());
        }
        else {
            if (DEBUG) Log.w(TAG, "Bitmap is null or recycled. Cannot recycle bitmap to BitmapPool.");
        }
    }

    protected void insert(Bitmap bitmap) {
        // After close, the bitmap is dropped without being recycled.
        if (closed.get()) return;
        
        if (fixedSize && width < 0 && height < 0) {
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }
        
        // in case the given bitmap has different size of the pool.
        if (fixedSize && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap.recycle();
            return;
        }
        
        // Evicts the oldest entry. maxSize must be at least 1, because with 0 the pool is always
        // full and remove(0) on the empty list throws.
        if (isFull()) {
            if (DEBUG) Log.d(TAG, "Pool is full, should remove the first item. Pool size: " + pool.size());
            Bitmap evictedBitmap = pool.remove(0);
            if (autoRecycle && evictedBitmap != null && !evictedBitmap.isRecycled()) {
                evictedBitmap.recycle();
            }
        }
        pool.add(bitmap);
    }
    
    protected final boolean isFull() {
        return pool.size() >= maxSize;
    }

    /**
     * A shallow clear only drops references. A deep clear recycles each bitmap, which makes any
     * bitmap still used elsewhere unusable.
     */
    public final synchronized void clear(boolean deep) {
        if (!deep) {
            pool.clear();
            return;
        }
		
		Bitmap bitmap;
		Iterator<Bitmap> iter = pool.iterator();
		while (iter.hasNext()) {
			bitmap = iter.next();
			if (bitmap != null && !bitmap.isRecycled()) {
			    bitmap.recycle();
				if (DEBUG) Log.d(TAG, "Bitmap removed and recycled. Pool size: " + pool.size());
			}
			iter.remove();
		}
		if (DEBUG) Log.d(TAG, "BitmapPool cleared. Pool size: " + pool.size());
	}

    /**
     * Close the pool and clear it; bitmaps are recycled when deep is true.
     */
    public void close(boolean deep) {
        synchronized(this) {
            // Closed is set under the same lock as insert, so no bitmap can be added between the
            // flag and the clear.
            closed.set(true);
            clear(deep);
        }
    }
	 
	public final void open() {
		// Reopening does not refill the pool.
		closed.set(false);
	}
	
	/**
	 * Check whether the pool has been closed using {@link #close(boolean)}
	 * @return <b>true</b> if pool has been closed
	 */
	public final boolean isClosed() {
		return closed.get();
	}
	
	public final boolean isFixedSize() {
	    return fixedSize;
	}
	
	@Override
	public final void removeEntry(CacheKey income) {}

	@Override
	public final void flush() {}
	
	public final String getTag() {
		return TAG;
	}
	/** Sets the label used in log messages */
	public final void setTag(String tag) {
		TAG = tag;
	}
	
	@Override
	public final int entryCount() {
		synchronized(this) {
			return pool.size();
		}
	}

	public final void setListener(Releasable listener) {
		listenerRef = new WeakReference<Releasable>(listener);
	}

}
