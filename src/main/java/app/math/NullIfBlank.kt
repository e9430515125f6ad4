package app.math

/** This text, or null when it is empty or only whitespace. */
fun <T : CharSequence> T.nullIfBlank(): T? = if (isBlank()) null else this
