/*
 * Builds the topic label as two spans; the mark is always drawn exactly once, whatever the name
 * starts with.
 */
package app.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * A topic's name as topics are shown: a hashtag mark before the name. The mark is drawn in
 * [color] at a lighter alpha, the name in [color] itself. A name that already starts with the mark
 * does not get a second one.
 */
fun styledTopicName(topicName: String, color: Color): AnnotatedString = buildAnnotatedString {
    // Only one mark is removed: "##news" becomes "#" plus "#news".
    val name = topicName.removePrefix("#")
    // Scales the colour's own alpha: 1.0 becomes 0.6, and 0.5 becomes 0.3.
    withStyle(SpanStyle(color = color.copy(alpha = color.alpha * 0.6f))) {
        append("#")
    }
    withStyle(SpanStyle(color = color)) {
        append(name)
    }
}
