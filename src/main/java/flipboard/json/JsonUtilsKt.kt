package flipboard.json

import com.google.gson.GsonBuilder
import ff.m_2

fun Any.toJson(): String {
    return Json.toJson(this)
}

fun Any.toJsonWithGson(): String {
    return gson.toJson(this)
}

/**
 * Reads all remaining items into a list, then closes the iterator.
 */
fun <T> CloseableIterator<T>.readAll(): List<T> {
    // Drains every remaining item before closing, so the list is complete.
    val items = m_2.X(m_2.g(this))
    close()
    return items
}

/**
 * Built once and shared by every toJsonWithGson call.
 */
private val gson = GsonBuilder().j().c().b()
