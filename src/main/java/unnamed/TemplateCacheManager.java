package unnamed;

/**
 * Store of BitmapCache entries, keys and values, with string reads.
 */
public interface TemplateCacheManager {

    void clear();
    
    BitmapCache getEntries();
    
    BitmapCache getKeys();
    
    BitmapCache getValues();
    
    String readString(String key, final int keyId);
    
    String readStringOrDefault(String key, final int keyId);
    
    void save();
}
