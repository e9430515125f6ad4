/*
 * Builds the lazy list item that holds the multi-line reply field with mention support. The field
 * fills the width, takes its minimum intrinsic height and is bound to the focus requester, so
 * focus can be requested from outside. Each text change updates hasText and is then passed on to
 * onTextChanged. The field follows the enabled flag and shows the reply placeholder.
 */
package commentary

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import flipboard.core.R
import kotlin.Unit
import app.feed.data.MentionTracker
import app.mentions.TextFieldWithMentions

internal fun ReplyEditorContent(
    focusRequester: FocusRequester,
    mentionTracker: MentionTracker,
    textFieldValue: TextFieldValue,
    onTextChanged: (TextFieldValue) -> Unit,
    enabled: Boolean,
    hasText: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
        TextFieldWithMentions(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .focusRequester(focusRequester),
            mentionTracker,
            textFieldValue,
            {
                // Set before the text is passed on, so hasText already matches the new text when
                // onTextChanged runs; an empty string sets it to false.
                hasText.value = it.text.isNotEmpty()
                onTextChanged(it)
            },
            100,
            enabled = enabled,
            placeholder = stringResource(R.string.type_your_reply),
            singleLine = false,
        )
}
