/*
 * Wraps another key-value cache and records the keys written through it in a list stored under one
 * reserved key of that same cache, so getAll can read every entry back. Reads go straight to the
 * backing cache. put and remove write the entry first and then rewrite the key list, both under
 * one lock, so two writers cannot drop each other's key changes.
 */
package cache

import com.google.gson.reflect.TypeToken
import flipboard.io.KeyValueCache

/**
 * A [KeyValueCache] that also knows its keys, so that everything it holds can be listed
 * ([getAll]). The key list is kept in the backing cache under [KEYS_KEY].
 */
class CacheStore(private val backing: KeyValueCache) : KeyValueCache {

    /**
     * Guards the read-modify-write of the key list in put and remove, and the reads in getAll.
     */
    private val lock = Any()

    override fun <T> get(key: String, type: TypeToken<T>): T? = backing.get(key, type)

    override fun <T> get(key: String, type: Class<T>): T? = backing.get(key, type)

    override fun put(key: String, value: Any?) {
        synchronized(lock) {
            backing.put(key, value)
            val keys = keys()
            // A null value counts as deleting the key. The list is rewritten only when it really
            // changed, so putting an already known key again writes just the value.
            val changed = if (value == null) keys.remove(key) else keys.add(key)
            if (changed) {
                backing.put(KEYS_KEY, ArrayList(keys))
            }
        }
    }

    override fun remove(key: String) {
        synchronized(lock) {
            backing.remove(key)
            val keys = keys()
            if (keys.remove(key)) {
                backing.put(KEYS_KEY, ArrayList(keys))
            }
        }
    }

    override fun clear() {
        synchronized(lock) {
            backing.clear()
        }
    }

    /** Every entry, by key, as the JSON types read it back (maps, lists, strings, numbers). */
    fun getAll(): Map<String, Any> = synchronized(lock) {
        val all = LinkedHashMap<String, Any>()
        for (key in keys()) {
            // Keys whose value reads back as null are left out of the map.
            backing.get(key, Any::class.java)?.let { all[key] = it }
        }
        all
    }

    /**
     * A fresh mutable copy of the stored list, empty when none is stored yet; the set drops
     * duplicates and keeps insertion order.
     */
    private fun keys(): MutableSet<String> =
        LinkedHashSet(backing.get(KEYS_KEY, object : TypeToken<List<String>>() {}) ?: emptyList())

    private companion object {
        const val KEYS_KEY = "cache_store_keys"
    }
}
