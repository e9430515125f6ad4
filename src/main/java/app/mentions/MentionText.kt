/*
 * Turns a MentionTracker's text into annotated text where each mention's characters carry its
 * username, then styles those ranges and renders them as tappable text. buildMentionText marks the
 * ranges, and styledMentionText colours whatever is marked. TextWithMentions chains the two and
 * reads the marks back on a tap to find the Mention.
 */
package app.mentions

import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import app.feed.data.MentionTracker
import app.typography.AppTheme
import com.flipboard.data.models.Mention

/** The annotation tag under which a mention's username is kept over its "@username" text. */
private const val MENTION_TAG = "mention"

/**
 * The tracker's text with each of its mentions marked (tag [MENTION_TAG], the username as value)
 * over the characters of its "@username".
 */
fun buildMentionText(tracker: MentionTracker): AnnotatedString = buildAnnotatedString {
    val text = tracker.text
    append(text)
    for ((start, mention) in tracker.mentionsByIndex) {
        // A mention spans as many characters as its display username. For example, start 6 with
        // "@ana" (4 characters) covers 6 up to 10.
        val end = start + mention.usernameDisplay.length
        // Ranges that would fall outside the text are skipped rather than annotated.
        if (start >= 0 && end <= text.length) {
            addStringAnnotation(MENTION_TAG, mention.username, start, end)
        }
    }
}

/**
 * [text] drawn in [textColor] and [textStyle], its mentions in [mentionColor] and bold. The
 * characters stay as they are, so offsets map one to one. [cursorColor] is the field's own.
 */
fun styledMentionText(
    text: AnnotatedString,
    textStyle: TextStyle,
    textColor: Color,
    cursorColor: Color,
    mentionColor: Color,
): AnnotatedString = buildAnnotatedString {
    append(text)
    // The base style covers the whole text first, so the mention styles added after it override
    // its colour on their ranges.
    addStyle(textStyle.toSpanStyle().copy(color = textColor), 0, text.length)
    for (range in text.getStringAnnotations(MENTION_TAG, 0, text.length)) {
        addStyle(SpanStyle(color = mentionColor, fontWeight = FontWeight.SemiBold), range.start, range.end)
    }
}

/**
 * A comment's text with its mentions highlighted; tapping a mention calls [onSelect] with it.
 */
@Composable
fun TextWithMentions(
    modifier: Modifier = Modifier,
    rawText: MentionTracker,
    onSelect: (Mention) -> Unit,
    textStyle: TextStyle = AppTheme.Typography.defaultTextStyle,
) {
    val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary)
    val mentionColor = colorResource(flipboard.core.R.color.brand_red)
    // Keyed on the tracker and the two colours, so the styled text is rebuilt only when one of
    // those changes.
    val styled = remember(rawText, textColor, mentionColor) {
        styledMentionText(buildMentionText(rawText), textStyle, textColor, textColor, mentionColor)
    }
    ClickableText(
        text = styled,
        modifier = modifier,
        style = textStyle,
        onClick = { offset ->
            val username = styled.getStringAnnotations(MENTION_TAG, offset, offset).firstOrNull()?.item
            rawText.mentions.firstOrNull { it.username == username }?.let(onSelect)
        },
    )
}
