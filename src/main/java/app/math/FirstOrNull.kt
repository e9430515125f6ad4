package app.math

/**
 * The first element matching [predicate], or null; with [fromEnd] the list is searched from its
 * last element back, so the last match is found. The list itself is never changed.
 */
inline fun <T> List<T>.firstOrNull(fromEnd: Boolean, predicate: (T) -> Boolean): T? =
    if (fromEnd) lastOrNull(predicate) else firstOrNull(predicate)
