/*
 * Maps each key to a file named by the hex SHA-1 of the key and passes that file to the
 * JsonFileStore. Every file operation is taken under one lock per cache instance.
 */
package flipboard.io

import com.google.gson.reflect.TypeToken
import flipboard.json.JsonFileStore
import java.io.File
import java.security.MessageDigest

/**
 * [KeyValueCache] that keeps each entry as a JSON file in [directory]. The file name is a hash
 * of the key, so any key (section ids with slashes and colons included) makes a valid name.
 * Reads and writes of one cache are serialised.
 */
class DiskCache(private val directory: File, private val fileStore: JsonFileStore) : KeyValueCache {

    private val lock = Any()

    override fun <T> get(key: String, type: TypeToken<T>): T? = synchronized(lock) {
        fileStore.c(fileFor(key), type)
    }

    override fun <T> get(key: String, type: Class<T>): T? = synchronized(lock) {
        fileStore.b(fileFor(key), type)
    }

    fun <T> getByType(key: String, type: TypeToken<T>): T? = get(key, type)

    fun <T> getByClass(key: String, type: Class<T>): T? = get(key, type)

    override fun put(key: String, value: Any?) {
        if (value == null) {
            // A null value removes the key, as KeyValueCache requires.
            remove(key)
            return
        }
        synchronized(lock) {
            // Recreates the directory when it is missing, before a file is written in it.
            directory.mkdirs()
            fileStore.a(fileFor(key), value)
        }
    }

    override fun remove(key: String) {
        synchronized(lock) {
            fileFor(key).delete()
        }
    }

    override fun clear() {
        synchronized(lock) {
            // Deletes only files with the cache suffix; other files in the directory are left
            // alone.
            directory.listFiles { file -> file.name.endsWith(SUFFIX) }?.forEach { it.delete() }
        }
    }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray(Charsets.UTF_8))
        // The 20 digest bytes become 40 lowercase hex digits; %02x pads to two digits, and a
        // negative byte such as -1 prints as ff.
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(directory, name + SUFFIX)
    }

    private companion object {
        const val SUFFIX = ".cache.json"
    }
}
