package com.bridaro.flyfish.vpn

/**
 * A map in access order that holds at most maxSize entries; the least recently used entry is
 * handed to the callback and evicted when a put goes past the limit.
 */
class LRUCache<K, V>(private val maxSize: Int, private val callback: CleanupCallback<K, V>) :
    LinkedHashMap<K, V>(maxSize + 1, 1f, true) {

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        if (size <= maxSize) return false
        callback.cleanup(eldest)
        return true
    }

    interface CleanupCallback<K, V> {
        fun cleanup(eldest: MutableMap.MutableEntry<K, V>?)
    }
}
