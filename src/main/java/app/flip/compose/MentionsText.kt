/*
 * Renders a caption with its mentions in a separate color and routes taps by the annotation found
 * under the tapped character offset. The styled string is built once and cached across
 * recompositions. On a tap, the annotation's item, a username, is looked up in the caption's
 * mention list to pick the callback.
 */
package app.flip.compose

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import app.mentions.buildMentionText
import app.mentions.styledMentionText
import com.flipboard.data.models.Mention
import mentions.MentionsString

/** The caption's plain text, without any mention markup. */
val MentionsString.plainText: String
    get() = text

/**
 * A caption with its mentions highlighted. A tap on a mention calls [onMentionClicked] with it;
 * a tap anywhere else calls [onTextClicked].
 */
@Composable
fun MentionsText(
    modifier: Modifier = Modifier,
    mentionsString: MentionsString,
    onMentionClicked: (Mention) -> Unit,
    style: TextStyle,
    maxLines: Int = Int.MAX_VALUE,
    onTextClicked: () -> Unit = {},
) {
    val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary)
    val mentionColor = colorResource(flipboard.core.R.color.brand_red)
    // The styled string is rebuilt only when the caption, its text or either resolved color
    // changes, so a theme change that alters the colors restyles it.
    val styled = remember(mentionsString, mentionsString.text, textColor, mentionColor) {
        styledMentionText(buildMentionText(mentionsString), style, textColor, textColor, mentionColor)
    }
    // With the default maxLines of Int.MAX_VALUE the text never gets an ellipsis.
    ClickableText(
        text = styled,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onClick = { offset ->
            // buildMentionText marks only mentions, so any annotation at the offset is one
            val username = styled.getStringAnnotations(offset, offset).firstOrNull()?.item
            val mention = mentionsString.mentions.firstOrNull { it.username == username }
            if (mention != null) {
                // If several mentions share a username, firstOrNull picks the earliest in the
                // list.
                onMentionClicked(mention)
            } else {
                // Reached for taps outside any annotation and for an annotated username that is
                // absent from the mention list.
                onTextClicked()
            }
        }
    )
}
