/*
 * Collapses whitespace runs, including U+00A0, which Java's \s does not match by default, into
 * single spaces and trims the ends.
 */
package text

/**
 * The text as it is shown in one line: runs of whitespace (line breaks, tabs, non-breaking spaces)
 * become one space, and the ends are trimmed.
 */
fun String.normalizeText(): String {
    return replace(WHITESPACE_RUN, " ").trim()
}

private val WHITESPACE_RUN = Regex("[\\s\\u00A0]+")
