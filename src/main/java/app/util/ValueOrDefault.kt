package app.util

/** [value], or [default] when it is null. */
fun <T : Any> valueOrDefault(value: T?, default: T): T = value ?: default
