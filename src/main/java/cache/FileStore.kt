/*
 * An interface only: the contract the file-backed caches use to write an object to a file and read
 * it back, either by class or by generic type.
 */
package cache

import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Turns objects into files and back, for the file-backed caches: [a] writes an object to a file,
 * [b] reads a file as a class, [c] reads a file as a generic type. The readers give null for a
 * missing file.
 */
interface FileStore {
    fun a(file: File, obj: Any?)

    fun <T> b(file: File, type: Class<T>): T?

    fun <T> c(file: File, type: TypeToken<T>): T?
}
