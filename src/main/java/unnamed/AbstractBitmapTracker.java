/*
 * Tracks which cache entries currently hold each string key. addEntry registers an entry under its
 * key's TimedKey and resets lastUsed. isEntryUnused detaches an entry and reports whether its key
 * is now unused. replaceEntry chains the two and then calls flush. Every change to keyMap runs
 * under this object's monitor, and once destroyed is set no entry is added or detached.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public  abstract  class AbstractBitmapTracker implements BitmapCacheOwner{
    protected boolean destroyed;
    protected Map<String, TimedKey> keyMap;

    public AbstractBitmapTracker(){
        this.keyMap = new HashMap<String, TimedKey>();
    }

    @Override
    public final synchronized void addEntry(CacheKey entry){
        if(this.destroyed == false && entry != null){
            String key = entry.key;
            TimedKey timedKey = this.keyMap.get(key);
            if(timedKey == null){
                timedKey = new TimedKey(key);
                this.keyMap.put(key, timedKey);
            }
            timedKey.holders.put(entry, true);
            // Resetting lastUsed marks the key as just referenced each time another holder
            // registers.
            timedKey.lastUsed = 0;
        }
    }

    @Override
    public final void replaceEntry(CacheKey oldEntry, CacheKey newEntry){
        if(this.destroyed == false){
            String oldKey = (oldEntry != null) ? oldEntry.key : null;
            String newKey = (newEntry != null) ? newEntry.key : null;
            // Runs only when either key is null or the two keys differ, so replacing an entry with
            // one of an equal key leaves both registrations untouched.
            if(oldKey == null || newKey == null || newKey != null && oldKey != null && newKey.equals(oldKey) == false){
                synchronized(this){
                    this.addEntry(newEntry);
                    this.isEntryUnused(oldEntry);
                    this.flush();
                }
            }
        }
    }

    @Override
    public final boolean isEntryUnused( CacheKey entry) {
        if(this.destroyed) {
            return false;
        } else {
            boolean isUnused = false;
            if(entry == null){
                return false;
            }
            synchronized(this){
                TimedKey timedKey = this.keyMap.get(entry.key);
                if(timedKey != null) {
                    timedKey.holders.remove(entry);
                }
                this.removeEntry(entry);
                entry.ownerRef = null;
                // A key that was never tracked counts as unused. ownerRef is cleared in every
                // case, so the entry no longer points back to this tracker.
                isUnused = timedKey == null || timedKey.isUnused();
            }
            return isUnused;

        }
    }

}
