/*
 * Keeps two remembered flags, one for whether the text is expanded and one for whether its
 * collapsed layout overflowed; both reset when text changes. The measured overflow decides whether
 * the toggle label is drawn at all.
 */
package app.typography

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * A text cut to [maxLinesCollapsed] lines, with [moreLabel] under it when it is longer; tapping
 * the label shows all of it, and [lessLabel] folds it again.
 */
@Composable
fun expandableText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    colorId: Color = Color.Unspecified,
    maxLinesCollapsed: Int = 2,
    moreLabel: String,
    lessLabel: String,
) {
    var expanded by remember(text) { mutableStateOf(false) }
    // False until the first layout reports overflow, so the label appears one recomposition after
    // the text.
    var overflows by remember(text) { mutableStateOf(false) }
    Column(modifier = modifier) {
        // maxLinesCollapsed must be at least 1, since Compose rejects a non-positive maxLines.
        Text(
            text = text,
            style = style,
            color = colorId,
            maxLines = if (expanded) Int.MAX_VALUE else maxLinesCollapsed,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        // Overflow is only measured while collapsed. An expanded layout never overflows and would
        // otherwise clear the flag, so skipping it keeps the label shown after folding.
        if (overflows || expanded) {
            Text(
                text = if (expanded) lessLabel else moreLabel,
                style = style,
                color = colorId,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { expanded = !expanded },
            )
        }
    }
}
