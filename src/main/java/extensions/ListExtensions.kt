package extensions

/** This list, or null when it is empty (for request fields that are left out when empty). */
fun <T> List<T>.nullIfEmpty(): List<T>? = ifEmpty { null }
