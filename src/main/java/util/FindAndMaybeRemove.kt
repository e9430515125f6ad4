/*
 * Finds the first match by index, so the same position serves both the read and the optional
 * removal.
 */
package util

/**
 * The first element that matches [predicate], or null; when [remove] is true that element is
 * also taken out of the list.
 */
inline fun <T> MutableList<T>.findAndMaybeRemove(remove: Boolean, predicate: (T) -> Boolean): T? {
    val index = indexOfFirst(predicate)
    if (index < 0) {
        return null
    }
    return if (remove) removeAt(index) else get(index)
}
