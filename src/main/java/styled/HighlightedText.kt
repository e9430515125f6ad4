/*
 * Formats a string resource with one argument and colors the first place the argument appears in
 * the result.
 */
package styled

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/** Formatted strings with their argument drawn in a highlight color. */
object HighlightedText {

    /** The string [formatRes] formatted with [argument], the argument in [highlightColorRes]. */
    @Composable
    fun format(@ColorRes highlightColorRes: Int, @StringRes formatRes: Int, argument: String): AnnotatedString {
        val text = stringResource(formatRes, argument)
        val highlight = colorResource(highlightColorRes)
        // Finds the first occurrence, which may sit in the format's own words. For example, "By
        // %1$s" with "Ann" gives "By Ann", start 3, and the style covers 3..6. When the argument
        // is not found, the text has no color span.
        val start = text.indexOf(argument)
        return buildAnnotatedString {
            append(text)
            if (start >= 0) {
                addStyle(SpanStyle(color = highlight), start, start + argument.length)
            }
        }
    }
}
