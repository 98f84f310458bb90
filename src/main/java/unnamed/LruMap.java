/*
 * Synchronized map wrapper that is unbounded in insertion order or, when given a size limit,
 * evicts the least recently accessed entries.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class LruMap<K, V> implements Serializable {

    Map<K, V> map;

    public LruMap() {
        map = Collections.synchronizedMap(new LinkedHashMap<K, V>());
    }

    /**
     * Access order means get moves a key to the end. With maxSize 2, put a, put b, get a, put c
     * evicts b.
     */
    public LruMap(final int maxSize) {
        map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        });
    }

    public final V get(K key) {
        return map.get(key);
    }

    public final void put(K key, V value) {
        map.put(key, value);
    }

    public final Set<K> keys() {
        return map.keySet();
    }

    public final int size() {
        return map.size();
    }
}
