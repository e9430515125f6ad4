package extensions

/** This text, or null when it is empty. */
fun CharSequence.nullIfEmpty(): CharSequence? = ifEmpty { null }
