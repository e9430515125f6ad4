package util

/** This collection, or null when it has no elements. */
fun <C : Collection<*>> C.takeIfNotEmpty(): C? = takeIf { it.isNotEmpty() }
