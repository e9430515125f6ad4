package app.math

/**
 * Joins the items' strings with [separator], e.g. join(",", listOf("a", "b")) gives "a,b"; an
 * empty list gives "".
 */
fun join(separator: String, items: Iterable<*>): String = items.joinToString(separator)
