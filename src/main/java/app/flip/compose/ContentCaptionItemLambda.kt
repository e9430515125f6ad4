/*
 * Builds a lazy-list item: a top spacer, then a full-width row with the user's avatar and a
 * multi-line caption field that supports mentions. The field's placeholder comes from the
 * FlipSource subtype, with the section id as a fallback. Each edit passes from
 * TextFieldWithMentions through a remembered adapter into onValueChange.
 */
package app.flip.compose

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import app.feed.data.MentionTracker
import app.mentions.TextFieldWithMentions
import app.typography.Typography
import app.ui.images.userAvatar
import androidx.compose.ui.unit.dp
import flipboard.core.R
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Returns a lambda instead of emitting UI, so nothing composes until a lazy list invokes it; the
 * parameters are captured when this function is called.
 */
internal fun ContentCaptionItemLambda(
    avatarUrl: String?,
    userName: String,
    source: FlipSource,
    sectionId: String?,
    mentionTracker: MentionTracker,
    textFieldValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> TextFieldValue
): @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier.height(
                8.0f.dp
            )
        )
        // Layout node for the avatar and the caption field
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
        // The 8 dp above and below the 40 dp avatar give it a 56 dp tall slot in the Top-aligned
        // row.
        val avatarModifier = Modifier.padding(vertical = 8.0f.dp)
        userAvatar(40.0f.dp, avatarUrl, userName, avatarModifier)
        Spacer(
            Modifier.size(
                8.0f.dp
            )
        )
        // Placeholder text depends on the kind of source being flipped
        val placeholder =
            if (source is FlipSource.ContentSource) {
                // The checks run in order and the first matching subtype wins, so a ContentSource
                // always gets the image-with-text placeholder.
                R.string.flip_compose_caption_placeholder_with_image_text
            } else if (source is FlipSource.ArticleSource || source is FlipSource.DomainSource || source is FlipSource.EmptySource) {
                R.string.flip_compose_caption_placeholder_link
            } else if (source is FlipSource.DrawableSource || source is FlipSource.RetryEvent || source is FlipSource.CancelSource) {
                R.string.flip_compose_caption_placeholder_image
            } else if (sectionId != "flipboard") {
                // Only subtypes not listed above reach this test, and a null sectionId also
                // differs from the literal. For example, sectionId = null picks the external
                // placeholder, while the exact literal falls through to the default one.
                R.string.flip_compose_caption_placeholder_external
            } else {
                R.string.flip_compose_caption_placeholder_default
            }
        // IntrinsicSize.Min sizes the field to its content's minimum intrinsic height instead of a
        // fixed height.
        val fieldModifier =
            Modifier.fillMaxWidth().height(IntrinsicSize.Min)
        val string = stringResource(placeholder)
        val captionMediumText = Typography.TextStyles.captionMediumText
        // Keyed on onValueChange, so the adapter is rebuilt only when a different callback
        // instance arrives; recompositions with the same callback reuse it.
        val onChangeCallback = remember(onValueChange) {
            // The returned TextFieldValue from onValueChange is dropped; the field only needs a
            // Unit-returning callback.
            { value: TextFieldValue ->
                onValueChange(value)
                Unit
            }
        }
        // singleLine = false lets a long caption wrap onto several lines.
        TextFieldWithMentions(
            fieldModifier,
            mentionTracker,
            textFieldValue,
            onChangeCallback,
            20,
            captionMediumText,
            placeholder = string,
            singleLine = false
        )
        Spacer(
            Modifier.size(
                8.0f.dp
            )
        )
        }
}
