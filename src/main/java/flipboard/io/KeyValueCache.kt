/*
 * Lets callers keep and read back objects by string key without knowing the storage; DiskCache
 * keeps each entry as a JSON file.
 */
package flipboard.io

import com.google.gson.reflect.TypeToken

/**
 * A persistent key-value store of objects.
 */
interface KeyValueCache {
    /** The value stored under [key], read as [type]; null when there is none. */
    fun <T> get(key: String, type: TypeToken<T>): T?

    /** The value stored under [key], read as [type]; null when there is none. */
    fun <T> get(key: String, type: Class<T>): T?

    /** Stores [value] under [key], replacing what was there; a null value removes the key. */
    fun put(key: String, value: Any?)

    /**
     * Deletes what is stored under key, after which get returns null.
     */
    fun remove(key: String)

    /** Removes every entry. */
    fun clear()
}
