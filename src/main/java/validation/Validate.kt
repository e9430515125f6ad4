package validation

/** This text, or null when it is empty or only whitespace (a value the server left unset). */
fun String.validate(): String? = takeUnless { it.isBlank() }
