/*
 * Wraps a bitmap together with the CacheKey that registers it with an owner. recycle either frees
 * an unowned bitmap directly or asks the key's owner to drop this registration. replicate makes a
 * second wrapper over the same bitmap under a freshly registered key.
 */
package unnamed;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapEntry {
    private static final String TAG = "BitmapCache";
    private static final boolean debugLogging = DebugFlags.enabled;

    public CacheKey cacheKey;
    public Bitmap bitmap;

    @Override
    public Object clone() throws CloneNotSupportedException {
            return copy();
    }

    public BitmapEntry(CacheKey key, Bitmap bitmap){
        cacheKey = key;
        this.bitmap = bitmap;
    }

    public void recycle(){
        // With no key, nothing else tracks this bitmap, so it is recycled here and the field
        // cleared so a later call skips it.
        if(this.cacheKey == null){
            if(this.bitmap != null && this.bitmap.isRecycled() == false){
                if(debugLogging){
                    Log.d(TAG,"Recycle bitmap with no references.");
                }
                bitmap.recycle();
                this.bitmap = null;
            }
        } else{
            BitmapCacheOwner owner = this.cacheKey.getOwner();
            if(owner != null){
                // The result is ignored, so on this path the owner only detaches the key and the
                // bitmap itself is left alone.
                owner.isEntryUnused(this.cacheKey);
            }
        }
    }

    public final BitmapEntry replicate(){
        if(debugLogging){
            Log.d(TAG,"Replicate bitmap entry");
        }
        BitmapCacheOwner owner = (this.cacheKey!=null) ? this.cacheKey.getOwner() : null;
        CacheKey newCacheKey = null;
        if(owner !=null){
            // Registering a new key with the same string adds a second holder, so the shared
            // bitmap counts as used until both entries are released.
            newCacheKey = CacheKey.createRegistered(this.cacheKey.key, owner);
        }
        BitmapEntry clone = null;
        try {
           clone = this.copy();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        clone.cacheKey = newCacheKey;

        return clone;
    }

    public BitmapEntry copy() throws CloneNotSupportedException {
        // Shares both the key and the bitmap reference with the original.
        return new BitmapEntry(this.cacheKey, this.bitmap);
    }
}
