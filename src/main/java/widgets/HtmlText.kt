/*
 * Turns an HTML string into styled text and shows it in a Material Text.
 */
package widgets

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml

/** A text given as simple HTML (bold, italics, links), drawn with its markup applied. */
@Composable
fun htmlText(html: String, modifier: Modifier = Modifier) {
    // Keyed on html, so the string is parsed again only when it changes.
    val text = remember(html) { AnnotatedString.fromHtml(html) }
    Text(text = text, modifier = modifier)
}
