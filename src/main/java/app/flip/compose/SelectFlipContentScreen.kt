/*
 * Adapts the flip flow's state into the flags and callbacks of the content screen. The processing
 * and failure flags come from which FlipSource marker the item is in, and the post flag comes from
 * the step and the permissions. Every text edit, including the add-mention button's synthetic one,
 * passes through one wrapper. The wrapper calls onStartEditing first and then returns whatever
 * onTextChanged returns.
 */
package app.flip.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.feed.data.MentionTracker
import com.flipboard.data.models.Mention

/**
 * The content step of the item flip: the flow's state (source, step, permissions) turned into
 * what [CreateFlipContentScreen] shows.
 */
@Composable
fun SelectFlipContentScreen(
    itemState: FlipSource,
    targetServiceId: String,
    isAddCaptionStep: Boolean,
    canPost: Boolean,
    canPostImage: Boolean,
    hasLink: Boolean,
    userName: String,
    avatarUrl: String?,
    mentions: List<Mention>,
    interactionEnabled: Boolean,
    isLoading: Boolean,
    getPlaceholder: () -> String?,
    textFieldValue: TextFieldValue,
    caption: MentionTracker,
    onTextChanged: (TextFieldValue) -> TextFieldValue,
    onMentionSelected: (Mention) -> Unit,
    onStartEditing: () -> Unit,
    onGalleryClick: () -> Unit,
    onCameraClick: () -> Unit,
    onLinkClick: () -> Unit,
    onBackPressed: () -> Unit,
    onClearContent: () -> Unit,
    onDoneClick: () -> Unit,
) {
    // Shared by the text field and the mention button, so both report editing before the change is
    // applied and both return the value that onTextChanged produces.
    val onTextInputChanged: (TextFieldValue) -> TextFieldValue = { value ->
        onStartEditing()
        onTextChanged(value)
    }
    // Example: on the content step with interaction enabled and canPost false, canPostFlip is
    // false; on the caption step it is true whenever interaction is enabled. Uploading and
    // fetching count as processing even when isLoading is false. The two error markers are passed
    // as separate flags, a null placeholder becomes an empty title, and sectionTitle receives the
    // avatar url.
    CreateFlipContentScreen(
        flipStatus = itemState,
        flipAttribution = targetServiceId,
        isProcessing = isLoading || itemState is FlipSource.UploadingMarker || itemState is FlipSource.FetchingMarker,
        fetchingFailed = itemState is FlipSource.FetchingErrorMarker,
        uploadingFailed = itemState is FlipSource.UploadingErrorMarker,
        hasFullImageUrl = hasLink,
        userName = userName,
        sectionTitle = avatarUrl,
        mentionSuggestions = mentions,
        // The caption step only edits the caption, which may be left blank
        canPostFlip = interactionEnabled && (isAddCaptionStep || canPost),
        isPostingToFlipboard = targetServiceId == "flipboard",
        getTitle = { getPlaceholder() ?: "" },
        entryTextFieldValue = textFieldValue,
        mentionsString = caption,
        onTextInputChanged = onTextInputChanged,
        onMentionSelected = onMentionSelected,
        addMentionButtonClick = {
            // An "@" appended at the end starts a mention through the normal edit path
            val text = textFieldValue.text + "@"
            onTextInputChanged(TextFieldValue(text, TextRange(text.length)))
        },
        addFromImagesButtonClick = onGalleryClick,
        // Without a camera the camera button picks from the gallery instead
        addFromCameraButtonClick = if (canPostImage) onCameraClick else onGalleryClick,
        addFromLinkButtonClick = onLinkClick,
        onBackPressed = onBackPressed,
        onClearFlipContent = onClearContent,
        onDoneClick = onDoneClick,
    )
}
