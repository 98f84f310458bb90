/*
 * A BitmapEntry whose bitmap goes back to its owning pool, not straight to recycling, once its key
 * has no other holder. Its copies carry no key.
 */
package unnamed;

import android.graphics.Bitmap;

public class RecyclableBitmapEntry extends BitmapEntry{

    public RecyclableBitmapEntry(CacheKey key, Bitmap bitmap){
        super(key, bitmap);
    }
    @Override
    public final BitmapEntry copy() throws CloneNotSupportedException {
        return this.duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    @Override
    public void recycle(){
        // If the owner reports the key unused, the bitmap returns to the pool, or is recycled when
        // the pool is closed. The key is then dropped, so a second call does nothing.
        if(this.cacheKey != null){
            BitmapCacheOwner owner = this.cacheKey.getOwner();
            if(owner != null && owner.isEntryUnused(this.cacheKey)){
                // The owner must be a BitmapPool here; any other owner type fails this cast.
                BitmapPool pool = (BitmapPool)owner;
                if(pool.isClosed() == false){
                    pool.put(this.bitmap);
                } else{
                    if(this.bitmap != null && !this.bitmap.isRecycled()){
                        this.bitmap.recycle();
                    }
                }
            }
            this.cacheKey = null;
        }
    }

    private  RecyclableBitmapEntry duplicate() throws CloneNotSupportedException {
        // Copies share the bitmap but have no key, so recycling a copy does nothing.
        return new RecyclableBitmapEntry( null, this.bitmap);
    }

}
