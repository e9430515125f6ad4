/*
 * Renders a MentionText as one Compose text whose mentions are styled and tappable. The composable
 * first builds an AnnotatedString, cutting the text to maxCharacters and tagging each mention that
 * fits with its start offset. BasicText then lays the string out and stores the layout in
 * remembered state. A tap gesture maps the touch position through that layout to a character
 * offset, reads the tag found there and finds the matching mention in text.mentions.
 */
package richtext

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.flipboard.data.models.Mention
import content.MentionText

/** Texts with tappable mentions in the compose screens. */
object RichText {

    /**
     * Shows [text] in [style] and [color], its mentions bold (in [mentionColor] when given,
     * underlined when [underlineMentions]). A tap on a mention goes to [onMentionClick], any other
     * tap to [onClick]. At most [maxLines] lines (ellipsized when [ellipsize]) and at least
     * [minLines] are shown; [maxCharacters] above 0 cuts longer texts.
     */
    @Composable
    fun show(
        modifier: Modifier,
        text: MentionText,
        onMentionClick: (Mention) -> Unit,
        style: TextStyle,
        color: Color,
        mentionColor: Color? = null,
        maxLines: Int = Int.MAX_VALUE,
        minLines: Int = 0,
        maxCharacters: Long = 0L,
        ellipsize: Boolean = true,
        underlineMentions: Boolean = false,
        onTextLayout: ((TextLayoutResult) -> Unit)? = null,
        onClick: (() -> Unit)? = null,
    ) {
        // Cuts only when maxCharacters is above 0 and shorter than the text. For example, a
        // 10-character text with maxCharacters 4 keeps 4 characters; maxCharacters 0 or 12 keeps
        // all 10.
        val limit = if (maxCharacters > 0 && maxCharacters < text.text.length) maxCharacters.toInt() else text.text.length
        val annotated = buildAnnotatedString {
            append(text.text.substring(0, limit))
            // The ellipsis comes after the cut, so the displayed string is limit + 1 characters
            // long. Mention offsets still fall within the kept prefix.
            if (limit < text.text.length) append("\u2026")
            // A mention that runs past the cut is dropped whole, not shortened. With limit 4, a
            // mention at 2..6 gets no style and cannot be tapped.
            text.mentions.filter { it.end <= limit }.forEach { span ->
                addStyle(
                    SpanStyle(
                        color = mentionColor ?: Color.Unspecified,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (underlineMentions) TextDecoration.Underline else null,
                    ),
                    span.start, span.end,
                )
                // The annotation stores the mention's start offset as text. The tap handler parses
                // it back and uses it to find the mention, so two mentions with the same start
                // resolve to the first one.
                addStringAnnotation(MENTION_TAG, span.start.toString(), span.start, span.end)
            }
        }
        // Holds the latest layout written by onTextLayout. The tap handler reads it, so a tap that
        // arrives before the first layout is ignored.
        var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
        // The detector restarts when the text or either callback changes, so taps never reach
        // stale callbacks.
        val tapModifier = modifier.pointerInput(text, onMentionClick, onClick) {
            detectTapGestures { position ->
                val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                val start = annotated.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()?.item?.toIntOrNull()
                val mention = text.mentions.firstOrNull { it.start == start }?.mention
                // A tap that lands on no mention, or whose tag finds no matching mention, goes to
                // onClick when one is given.
                if (mention != null) onMentionClick(mention) else onClick?.invoke()
            }
        }
        // The color is merged over the style, so it overrides any color the style sets. minLines
        // is clamped to 1..maxLines: 0 becomes 1, and 5 with maxLines 3 becomes 3.
        BasicText(
            text = annotated,
            modifier = tapModifier,
            style = style.merge(TextStyle(color = color)),
            onTextLayout = {
                layout = it
                onTextLayout?.invoke(it)
            },
            overflow = if (ellipsize) TextOverflow.Ellipsis else TextOverflow.Clip,
            maxLines = maxOf(1, maxLines),
            minLines = minLines.coerceIn(1, maxOf(1, maxLines)),
        )
    }

    private const val MENTION_TAG = "mention"
}
