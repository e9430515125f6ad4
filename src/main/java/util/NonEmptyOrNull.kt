package util

/** This list, or null when it has no elements. */
fun <T> List<T>.nonEmptyOrNull(): List<T>? = ifEmpty { null }
