package com.bridaro.flyfish.vpn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxSize entries in access order; the least recently used entry is handed to the
 * callback and evicted when a put goes past the limit. Access is synchronized, since signals and
 * packets are sent from different threads.
 */
public class LRUCache<K, V> implements Iterable<Map.Entry<K, V>> {
    private final LinkedHashMap<K, V> map;

    public interface CleanupCallback<K, V> {
        void cleanup(Map.Entry<K, V> eldest);
    }

    public LRUCache(final int maxSize, final CleanupCallback<K, V> callback) {
        map = new LinkedHashMap<K, V>(maxSize + 1, 1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                callback.cleanup(eldest);
                return true;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized void set(K key, V value) {
        map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }

    /** Iterates over a snapshot, so entries may be closed while iterating. */
    @Override
    public synchronized Iterator<Map.Entry<K, V>> iterator() {
        return new ArrayList<>(map.entrySet()).iterator();
    }
}
