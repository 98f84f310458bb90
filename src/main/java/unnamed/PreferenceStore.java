package unnamed;

/**
 * Store of BitmapPool3 entries, keys and values, with string reads.
 */
public interface PreferenceStore {

    void clear();
    
    BitmapPool3 getEntries();
    
    BitmapPool3 getKeys();
    
    BitmapPool3 getValues();
    
    String readString(String key, final int keyId);
    
    String readStringOrDefault(String key, final int keyId);
    
    void save();
}
