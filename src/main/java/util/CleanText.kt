/*
 * Normalizes server text for display: HTML is parsed only when an entity or tag may be present,
 * then whitespace is collapsed and the ends trimmed.
 */
package util

import androidx.core.text.HtmlCompat

private val whitespaceRun = Regex("\\s+")

/**
 * Text from the server made fit for display: HTML entities and tags are resolved to plain text,
 * runs of whitespace (line breaks, no-break spaces) become one space, and the ends are trimmed.
 */
fun String.cleanText(): String {
    // Text with no & or < has nothing for fromHtml to resolve, so it skips the parse.
    val plain = if (indexOf('&') >= 0 || indexOf('<') >= 0) {
        HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
    } else {
        this
    }
    return plain.replace('\u00A0', ' ').replace(whitespaceRun, " ").trim()
}
