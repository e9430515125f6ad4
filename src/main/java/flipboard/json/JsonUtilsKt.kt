package flipboard.json

import com.google.gson.GsonBuilder
import kotlin.sequences.asSequence

fun Any.toJson(): String {
    return Json.toJson(this)
}

fun Any.toJsonWithGson(): String {
    return gson.toJson(this)
}

/** The pretty-printed JSON of [value]; null for a null value. */
@JvmName("toJsonWithGsonOf")
fun toJsonWithGson(value: Any?): String? = value?.toJsonWithGson()

/**
 * Reads all remaining items into a list, then closes the iterator.
 */
fun <T> CloseableIterator<T>.readAll(): List<T> {
    // Drains every remaining item before closing, so the list is complete.
    val items = this.asSequence().toList()
    close()
    return items
}

/**
 * Built once and shared by every toJsonWithGson call.
 */
private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
