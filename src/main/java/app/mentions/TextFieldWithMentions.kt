/*
 * Draws a single text field whose displayed text is built from a mention tracker, so mentions can
 * be drawn in their own color, with an optional error caption below it. The caller owns the field
 * value and the tracker and gets every edit through onValueChange.
 */
package app.mentions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.feed.data.MentionTracker
import app.ui.textfield.AppTextFieldDefaults
import app.typography.AppTheme
import com.flipboard.ui.core.R

/**
 * The defaults give a single-line field with text, cursor and mention colors taken from app
 * resources.
 */
@Composable
fun TextFieldWithMentions(
    modifier: Modifier = Modifier,
    mentionsString: MentionTracker,
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    maxLines: Int = 1,
    textStyle: TextStyle = AppTheme.Typography.defaultTextStyle,
    textColor: Color = colorResource(R.color.text_primary),
    mentionColor: Color = colorResource(flipboard.core.R.color.brand_red),
    cursorColor: Color = colorResource(R.color.text_primary),
    showError: Boolean = false,
    errorText: String? = null,
    enabled: Boolean = true,
    placeholder: String? = null,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    Column(modifier = modifier) {
        // Remembered against the tracker and the colors, so the transformation is rebuilt only
        // when one of them changes.
        val visualTransformation = remember(mentionsString, textStyle, textColor, cursorColor, mentionColor) {
            // Display text comes from the tracker, not from the text the field passes in.
            VisualTransformation {
                val transformer = styledMentionText(
                    buildMentionText(mentionsString),
                    textStyle,
                    textColor,
                    cursorColor,
                    mentionColor
                )
                // Identity offset mapping requires the styled text to be exactly as long as the
                // field's text, so cursor and selection positions line up one-to-one.
                TransformedText(transformer, OffsetMapping.Identity)
            }
        }

        val colors = AppTextFieldDefaults.colorsTertiaryTextField()
        // Weight 1f lets the field fill the height the Column has left after the error text.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            textStyle = textStyle,
            placeholder = {
                placeholder?.let {
                    // The placeholder slot stays empty when no placeholder string is given.
                    Text(text = it, style = textStyle)
                }
            },
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            colors = colors
        )
        // The caption shows only when an error is flagged and a message exists; either one alone
        // shows nothing.
        if (showError && errorText != null) {
            Text(
                text = errorText,
                modifier = Modifier.padding(8.dp),
                style = MaterialTheme.typography.caption,
                color = colorResource(flipboard.core.R.color.brand_red)
            )
        }
    }
}
