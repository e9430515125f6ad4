package util

/** This text, or null when it is empty. */
fun String.emptyToNull(): String? = ifEmpty { null }
