package app.math

import androidx.core.text.HtmlCompat

/**
 * The plain text of this HTML fragment (tags dropped, entities decoded), or null when nothing but
 * whitespace is left.
 */
fun String.toPlainText(): String? = RxUtils.stripHtml(this)

/**
 * This text as shown on a tile: HTML entities and tags resolved and runs of whitespace (line
 * breaks included) folded into single spaces.
 */
fun String.toDisplayText(): String =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace(Regex("\\s+"), " ").trim()
