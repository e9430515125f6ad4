package toolbox

/**
 * A label made fit to be joined into a subtitle: trimmed, and a blank label counts as none, so
 * listOfNotNull leaves it out instead of showing an empty part between two separators.
 */
fun String?.normalizeLabel(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
