/*
 * A bitmap pool that lends single bitmaps and can also reserve them in pairs called packets.
 * Lending, returning and packet operations lock on the pool instance, which guards the bitmap
 * list, the packet map and allocatedCount. allocatedCount counts bitmaps this pool created and
 * caps growth at maxSize. acquirePacket fills a packet with two bitmaps and registers it under a
 * generated key. Its user moves bitmaps with takeBitmap and returnBitmap, or through
 * PooledBitmap.recycle, which finds the packet via the owning pool. releasePacket unregisters the
 * packet and returns its bitmaps to the pool; after that, recycle falls back to the inherited
 * behavior.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PacketBitmapPool extends BitmapPool {
	private static final boolean enableLog = DebugFlags.enabled;

	/**
	 * packetKey ties this entry to the packet its bitmap was lent from, so recycling can hand it
	 * back there.
	 */
	public static final class PooledBitmap extends RecyclableBitmapEntry {
		private String packetKey;

		public PooledBitmap(CacheKey cacheKey, Bitmap bitmap, String packetKey) {
			super(cacheKey, bitmap);
			this.packetKey = packetKey;
		}

		/**
		 * With no cacheKey nothing happens. The owner is cast to PacketBitmapPool, so another
		 * owner type throws ClassCastException. If that pool still has the packet registered, the
		 * bitmap returns to the packet's available list. With no owner, or once releasePacket has
		 * run, the inherited recycle runs instead.
		 */
		@Override
		public void recycle() {
			if (cacheKey == null) {
				return;
			}

			boolean executeRecycle = true;
			PacketBitmapPool owner = (PacketBitmapPool) cacheKey.getOwner();
			if (owner != null) {
				BitmapPacket packet = owner.findPacket(packetKey);
				if (packet != null) {
					packet.returnBitmap(bitmap);
					executeRecycle = false;
				}
			}

			if (executeRecycle) {
				super.recycle();
			}
		}
	}

	/**
	 * available holds bitmaps waiting for takeBitmap; inUse holds those handed out. releasePacket
	 * nulls both lists and the weak pool reference, so a released packet must not be taken from or
	 * returned to.
	 */
	public static final class BitmapPacket {
		public String key;
		WeakReference<BitmapPool> poolRef;
		List<Bitmap> inUse;
		List<Bitmap> available;

		public BitmapPacket(BitmapPool pool, String key) {
			this.poolRef = new WeakReference<BitmapPool>(pool);
			this.key = key;
			this.available = new ArrayList<Bitmap>();
			this.inUse = new ArrayList<Bitmap>();
		}

		/**
		 * Recreates the list if a release nulled it.
		 */
		final void addAvailable(Bitmap bitmap) {
			if (this.available == null) {
				this.available = new ArrayList<Bitmap>();
			}
			this.available.add(bitmap);
		}

		/**
		 * Takes the last added bitmap and records it as in use. On an empty list remove(-1) throws
		 * IndexOutOfBoundsException, so check availableCount first.
		 */
		public final Bitmap takeBitmap() {
			Bitmap bitmap = this.available.remove(this.available.size() - 1);
			this.inUse.add(bitmap);
			return bitmap;
		}

		/**
		 * Always appends to available, then drops only the first identical (==) entry from inUse.
		 * A bitmap returned twice is listed twice.
		 */
		public final void returnBitmap(Bitmap bitmap) {
			this.available.add(bitmap);
			Iterator<Bitmap> iter = this.inUse.iterator();
			while (iter.hasNext()) {
				Bitmap nextBmp = iter.next();
				if (nextBmp == bitmap) {
					iter.remove();
					break;
				}
			}
		}

		/**
		 * Null-safe so a released packet reads 0.
		 */
		public final int availableCount() {
			return this.available != null ? this.available.size() : 0;
		}
	}

	/**
	 * Raised by the preallocating constructor, obtain and acquirePacket. It is not lowered when
	 * bitmaps are evicted or recycled, and close sets it back to zero.
	 */
	protected int allocatedCount = 0;
	/**
	 * acquirePacket adds entries, releasePacket removes them and findPacket reads them.
	 */
	private Map<String, BitmapPacket> packetMap;

	public PacketBitmapPool(int maxParam) {
		super(maxParam);
		allocatedCount = 0;
		packetMap = new HashMap<String, PacketBitmapPool.BitmapPacket>();
	}

	/**
	 * Preallocates maxParam bitmaps of width x height in the inherited config, counting each
	 * toward allocatedCount.
	 */
	public PacketBitmapPool(final int width, final int height, int maxParam) {
		super(width, height, maxParam);
		for (int i = 0; i < maxParam; ++i) {
			if (enableLog) {
				Log.d(getTag(), "Initializing bitmap pool " + getTag());
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, config);
			pool.add(bitmap);
			++allocatedCount;
		}
		packetMap = new HashMap<String, PacketBitmapPool.BitmapPacket>();
	}

	/**
	 * Lends the newest bitmap with no size matching and never allocates, so an empty pool yields
	 * null. Mutable bitmaps are cleared to transparent so earlier pixels do not reach the
	 * borrower.
	 */
	@Override
	public final Bitmap take() {
		Bitmap bitmap = null;
		synchronized (this) {
			IoUtils.checkState(fixedSize);
			int size = pool.size();
			if (size > 0) {
				bitmap = pool.remove(size - 1);
			}
			if (bitmap != null && enableLog) {
				Log.d(getTag(), "Bitmap retrieved. Pool size: " + pool.size());
			}
			if (bitmap == null && enableLog) {
				Log.d(getTag(), "Pool is empty, not create a new bitmap. Pool limit has grown to " + allocatedCount);
			}

			if (bitmap != null && bitmap.isMutable()) {
				bitmap.eraseColor(Color.TRANSPARENT);
			}
		}
		return bitmap;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public final Bitmap obtain(int width, int height, boolean createIfNecessary) {
		synchronized (this) {
			int i = pool.size() - 1;
			Bitmap bitmap = null;
			while (i >= 0) {
				Bitmap bmp = pool.get(i);
				if (PlatformFeatures.exactSizeMatch) {
					if (bmp.getWidth() == width && bmp.getHeight() == height) {
						bitmap = pool.remove(i);
						if (enableLog) {
							Log.d(getTag(), String.format("Bitmap with size (%d, %d) retrieved. Pool size: %d", 
									bitmap.getWidth(), bitmap.getHeight(), pool.size()));
						}
						break;
					}
				} else {
					int requestedByteCount = width * height * BitmapUtils.bytesPerPixel(config);
					if (bmp.getAllocationByteCount() >= requestedByteCount) {
						bitmap = pool.remove(i);
						if (enableLog) {
							Log.d(getTag(), String.format("Bitmap with allocated byte count %d  (%d, %d) retrieved for the requested bitmap size (%d, %d). Pool size: %d",
									bmp.getAllocationByteCount(), bmp.getWidth(), bmp.getHeight(), width, height, pool.size()));
						}
						bitmap.reconfigure(width, height, config);
						break;
					}
				}
				--i;
			}

			// A new bitmap is made only when createIfNecessary is set and allocatedCount is below
			// maxSize; otherwise null is returned.
			if (bitmap == null) {
				boolean isPoolEmpty = this.pool.size() <= 0;
				if (createIfNecessary && allocatedCount < maxSize) {
					// When the pool size is known and the request fits its area, the allocation
					// uses the full pool size and is shrunk with reconfigure. That memory can
					// later match any request up to that area.
					if (!PlatformFeatures.exactSizeMatch
							&& this.width > 0 && this.height > 0
							&& width * height <= this.width * this.height) {
						bitmap = Bitmap.createBitmap(this.width, this.height, config);
						if (enableLog) {
							if (!isPoolEmpty) {
								Log.d(getTag(), String.format("Pool is not empty but no matched bitmap found, create a new bitmap with size (%d, %d) Pool limit has grown to %d",
										this.width, this.height, allocatedCount + 1));
							} else {
								Log.d(getTag(), String.format("Pool is empty, create a new bitmap with size (%d, %d) Pool limit has grown to %d",
										this.width, this.height, allocatedCount + 1));
							}
						}
						bitmap.reconfigure(width, height, config);
					} else {
						bitmap = Bitmap.createBitmap(width, height, config);
						if (enableLog) {
							if (!isPoolEmpty) {
								Log.d(getTag(), String.format("Pool is not empty but no matched bitmap found, create a new bitmap with size (%d, %d) Pool limit has grown to %d",
										width, height, allocatedCount + 1));
							} else {
								Log.d(getTag(), String.format("Pool is empty, create a new bitmap with size (%d, %d) Pool limit has grown to %d",
										width, height, allocatedCount + 1));
							}
						}
					}
					++allocatedCount;
				} else {
					if (enableLog) {
						if (!isPoolEmpty) {
							Log.d(getTag(), "Pool is not empty but no matched bitmap found, not create a new bitmap. Pool limit has grown to " + allocatedCount);
						} else {
							Log.d(getTag(), "Pool is empty, not create a new bitmap. Pool limit has grown to " + allocatedCount);
						}
					}
				}

				// A fixed-size pool whose dimensions are still unset (both negative) takes them
				// from this request.
				if (fixedSize && this.width < 0 && this.height < 0) {
					this.width = width;
					this.height = height;
				}
			}
			
			// ARGB_8888 bitmaps are marked as having alpha before the clear, so the transparent
			// fill holds whatever flag a reused bitmap carried.
			if (bitmap != null && bitmap.isMutable()) {
				if (config == Config.ARGB_8888) {
					bitmap.setHasAlpha(true);
				}
				bitmap.eraseColor(Color.TRANSPARENT);
			}
			return bitmap;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public final BitmapPacket acquirePacket(int width, int height) {
		synchronized (this) {
			String genKey = IdGenerator.newUuidKey();
			BitmapPacket packet = new BitmapPacket(this, genKey);
			for (int j = 0; j < 2; ++j) {
				int i = pool.size() - 1;
				Bitmap bitmap = null;
				while (i >= 0) {
					Bitmap bmp = pool.get(i);
					if (PlatformFeatures.exactSizeMatch) {
						if (bmp.getWidth() == width && bmp.getHeight() == height) {
							bitmap = pool.remove(i);
							if (enableLog) {
								Log.d(getTag(), "Bitmap retrieved. Pool size: " + pool.size());
							}
							break;
						}
					} else {
						int requestedByteCount = width * height * BitmapUtils.bytesPerPixel(config);
						if (bmp.getAllocationByteCount() >= requestedByteCount) {
							bitmap = pool.remove(i);
							if (enableLog) {
								Log.d(getTag(), String.format("Bitmap with allocated byte count %d  (%d, %d) retrieved for the requested bitmap size (%d, %d). Pool size: %d",
										bmp.getAllocationByteCount(), bmp.getWidth(), bmp.getHeight(), width, height, pool.size()));
							}
							bitmap.reconfigure(width, height, config);
							break;
						}
					}
					--i;
				}
				
				if (bitmap != null && bitmap.isMutable()) {
					if (config == Config.ARGB_8888) {
						bitmap.setHasAlpha(true);
					}
					bitmap.eraseColor(Color.TRANSPARENT);
				}

				if (bitmap != null) {
					packet.addAvailable(bitmap);
				}
			}

			if (packet.availableCount() < 2
					&& (maxSize - allocatedCount) >= (2 - packet.availableCount())) {
				final int count = 2 - packet.availableCount();
				Bitmap bitmap;
				for (int i = 0; i < count; ++i) {
					if (!PlatformFeatures.exactSizeMatch
							&& this.width > 0 && this.height > 0
							&& width * height <= this.width * this.height) {
						bitmap = Bitmap.createBitmap(this.width, this.height, config);
						if (enableLog) {
							Log.d(getTag(), String.format("Not enough bitmaps for a packet. Creating a new one with size (%d, %d). Pool limit has grown to %d", this.width, this.height, allocatedCount + 1));
						}
						bitmap.reconfigure(width, height, config);
					} else {
						bitmap = Bitmap.createBitmap(width, height, config);
						if (enableLog) {
							Log.d(getTag(), String.format("Not enough bitmaps for a packet. Creating a new one with size (%d, %d). Pool limit has grown to %d", width, height, allocatedCount + 1));
						}
					}
					packet.addAvailable(bitmap);
					++allocatedCount;
				}
			}

			if (packet.availableCount() == 2) {
				packetMap.put(genKey, packet);
			} else {
				if (enableLog) {
					Log.d(getTag(), "Not enough bitmaps to allocate for a packet!");
				}
				// insert back to pool
				for (int i = 0; i < packet.available.size(); ++i) {
					pool.add(packet.available.get(i));
				}
			}
			
			return packet.availableCount() == 2 ? packet : null;
		}
	}

	public final BitmapPacket findPacket(String key) {
		synchronized (this) {
			// A null key gives null without a map lookup.
			return key != null ? packetMap.get(key) : null;
		}
	}

	/**
	 * Puts back every available bitmap not also listed as in use, if the pool is still reachable.
	 * In-use bitmaps are put back too unless notifyOf is set, which leaves them with their
	 * holders. Each put also notifies the release listener.
	 */
	public final void releasePacket(String packetKey, boolean notifyOf) {
		synchronized (this) {
			BitmapPacket packet = packetMap.get(packetKey);
			packetMap.remove(packetKey);
			if (packet != null) {
				BitmapPool pool = null;
				if (packet.poolRef != null) {
					pool = packet.poolRef.get();
				}
				if (pool != null) {
					// recycle available
					for (final Bitmap bitmap : packet.available) {
						if (!packet.inUse.contains(bitmap)) {
							pool.put(bitmap);
						}
					}

					if (!notifyOf) {
						// recycle inUse
						for (final Bitmap bitmap : packet.inUse) {
							pool.put(bitmap);
						}
					}
				}

				packet.available = null;
				packet.inUse = null;
				packet.poolRef = null;
			}
		}
	}

	/**
	 * Null or recycled bitmaps are ignored. The listener is notified outside the lock after each
	 * accepted put, even one that insert then drops or recycles.
	 */
	@Override
	public final void put(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			synchronized (this) {
				insert(bitmap);

				if (enableLog) {
					Log.d(getTag(), "Bitmap recycled. Pool size: " + pool.size());
				}
			}
			
			Releasable listener = null;
			if (listenerRef != null) {
				listener = listenerRef.get();
			}
			if (listener != null) {
				listener.release();
			}
		} else {
			if (enableLog) {
				Log.w(getTag(), "Bitmap is null or recycled. Cannot recycle bitmap to BitmapPool.");
			}
		}
	}

	@Override
	protected final void insert(Bitmap bitmap) {
		if (!closed.get()) {
			if (fixedSize && width < 0 && height < 0) {
				width = bitmap.getWidth();
				height = bitmap.getHeight();
			}

			if (PlatformFeatures.exactSizeMatch
					&& fixedSize && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
				bitmap.recycle();
			} else {
				if (isFull()) {
					if (enableLog) {
						Log.d(getTag(), "Pool is full, should remove the first item. Pool size: " + pool.size());
					}
					Bitmap temp = pool.remove(0);
					if (autoRecycle && temp != null && !temp.isRecycled()) {
						temp.recycle();
					}
				}

				pool.add(bitmap);
			}
		}
	}
	
	@Override
	public final void close(boolean force) {
		super.close(force);
		allocatedCount = 0;
	}

	/**
	 * Counts every bitmap created since construction or the last close, including ones still out
	 * on loan.
	 */
	public final boolean canGrow() {
		return allocatedCount < maxSize;
	}
}
