/*
 * Keeps a caption text field, its mention tracker and a list of mention suggestions in step for
 * Compose screens. Each edit goes through onMentionInputTextUpdated. There the tracker either
 * rewrites the text itself or takes in the user's input, and then both the field value and the
 * tracker are published through Compose state. While the tracker reports a partial mention, a
 * coroutine builds suggestions from caller-supplied mentions and the repository and pushes them to
 * a StateFlow. The tracker is changed in place and handed to its state holder again after each
 * change; the properties near the end are alternate names over this same state.
 */
package app.mentions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.data.MentionTracker
import com.flipboard.data.models.Mention
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.launch

class MentionsViewModel(private val mentionsRepository: MentionsRepository) : ViewModel() {
    /**
     * True only when startMentions was given the service id "activity"; it is passed to every
     * repository search.
     */
    private var isActivity: Boolean = false
    var textFieldValueState: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue())
        private set
    private val mentionsState = MutableStateFlow(emptyList<Mention>())
    /**
     * Working tracker that insert, remove and input updates change in place; clear and
     * startMentions replace it with another instance.
     */
    private var mentionsString: MentionTracker = MentionTracker()
    var mentionsStringState: MutableState<MentionTracker> = mutableStateOf(mentionsString)
        private set
    /**
     * Always true, and handed to the tracker with every plain input update.
     */
    val insertSpace: Boolean = true

    /**
     * Loads an existing tracker and places the cursor after its last character, so the field shows
     * exactly the tracker's text.
     */
    fun startMentions(serviceId: String, initialMentionsString: MentionTracker = MentionTracker()) {
        isActivity = serviceId == "activity"
        this.mentionsString = initialMentionsString
        mentionsStringState.value = initialMentionsString
        textFieldValueState.value =
            TextFieldValue(
                text = this.mentionsString.text,
                selection = TextRange(this.mentionsString.text.length)
            )
    }

    /**
     * Suggestions as a read-only Flow; because the source is a StateFlow, a new collector first
     * gets the latest list.
     */
    fun mentions(): Flow<List<Mention>> = mentionsState.buffer()

    fun onMentionInputTextUpdated(textFieldValue: TextFieldValue, coreMentions: Collection<Mention>? = null) {
        val valueText = textFieldValue.text
        val selection = textFieldValue.selection
        val start = selection.start
        val end = selection.end
        // A result above -1 means the tracker changed the text itself, and the field must show the
        // tracker's text rather than what was typed.
        val updateIndex = mentionsString.removeInvalidMentions(valueText, start, end)
        var updateMentionsString = true
        if (updateIndex > -1) {
            updateMentionsString = false
            // An index past the end of the tracker's text puts the cursor at 0, e.g. text of
            // length 5 with index 8 gives cursor 0.
            val updatedIndex = if (updateIndex > mentionsString.text.length) {
                0
            } else {
                updateIndex
            }
            val newValue = textFieldValueState.value.copy(
                text = mentionsString.text,
                selection = TextRange(updatedIndex)
            )
            textFieldValueState.value = newValue
            mentionsStringState.value = mentionsString
        }
        // Only when the tracker kept the edit is the typed value taken in and shown as is.
        if (updateMentionsString) {
            mentionsString.updateTextFromInput(textFieldValue.text, textFieldValue.selection.start, textFieldValue.selection.end, insertSpace)
            textFieldValueState.value = textFieldValue
            mentionsStringState.value = mentionsString
        }
        viewModelScope.launch {
            // With no partial mention in progress, suggestions are emptied so any open list
            // closes.
            if (!mentionsString.hasPartialMention) {
                mentionsState.value = emptyList()
                return@launch
            }
            // Matching core mentions come first; repository results are added only for new usernames
            mentionsState.value = buildMap<String, Mention> {
                val query = mentionsString.partialQuery

                coreMentions?.forEach { mention ->
                    val username = mention.username
                    // A non-blank query keeps a core mention when its username or display name
                    // starts with it, ignoring case: "jo" keeps username "John" and display name
                    // "Jo Smith"; a blank query keeps every core mention.
                    if (!query.isBlank()) {
                        val startsWithUsername = username.startsWith(query, ignoreCase = true)
                        val startsWithUserDisplayName = mention.userDisplayName.startsWith(query, ignoreCase = true)
                        if (startsWithUsername || startsWithUserDisplayName) {
                            put(username, mention)
                        }
                    } else {
                        put(username, mention)
                    }
                }

                val defaultMentions = mentionsRepository.searchMentions(query, isActivity)

                for (mention in defaultMentions) {
                    // Keyed by username, so a repository result never replaces a core mention with
                    // the same username; buildMap keeps insertion order, so core matches list
                    // first.
                    putIfAbsent(mention.username, mention)
                }
            }.values.toList()
        }
    }

    fun insertMention(mention: Mention, addToStart: Boolean = false) {
        // Suggestions are cleared first so the list closes once a mention is picked.
        mentionsState.value = emptyList()
        val newIndex = mentionsString.insertMention(mention, addToStart)
        val newValue = textFieldValueState.value.copy(
            text = mentionsString.text,
            selection = TextRange(newIndex)
        )
        textFieldValueState.value = newValue
        mentionsStringState.value = mentionsString
    }

    /**
     * After removal the cursor goes to the end of the remaining text.
     */
    fun removeMention(mention: Mention) {
        mentionsString.removeMention(mention)
        val newValue = TextFieldValue(
            text = mentionsString.text,
            selection = TextRange(mentionsString.text.length)
        )
        textFieldValueState.value = newValue
        mentionsStringState.value = mentionsString
    }

    /**
     * Appends "@" at the end of the text and moves the selection one place right, e.g. "hi" with
     * the cursor at 2 becomes "hi@" with the cursor at 3, and then runs it through the normal
     * input path without core mentions.
     */
    fun onMentionButtonClicked() {
        val currentTextFieldValue = textFieldValueState.value
        val newSelection = TextRange(
            start = currentTextFieldValue.selection.start + 1,
            end = currentTextFieldValue.selection.end + 1
        )
        onMentionInputTextUpdated(
            TextFieldValue(
                text = currentTextFieldValue.text + "@",
                selection = newSelection,
                composition = currentTextFieldValue.composition
            ),
            null
        )
    }

    // Names the item flip screen uses for the caption it edits.

    /** The caption being written, with its mentions. */
    val caption: MutableState<MentionTracker> get() = mentionsStringState

    val textFieldValue: MutableState<TextFieldValue> get() = textFieldValueState

    val mentionSuggestions: Flow<List<Mention>> get() = mentions()

    /** Whether the caption holds a web link. */
    val hasLink: Boolean
        get() = mentionsStringState.value.text.contains("http://") || mentionsStringState.value.text.contains("https://")

    /** Set once the caption field was first focused. */
    var isEditing: Boolean by mutableStateOf(false)
        private set

    /**
     * Starts with an empty tracker.
     */
    fun initialize(serviceId: String) = startMentions(serviceId)

    fun updateCaption(value: TextFieldValue) = onMentionInputTextUpdated(value)

    fun addMention(mention: Mention) = insertMention(mention)

    fun startEditing() {
        isEditing = true
    }

    fun resetCaption() = clear()

    /**
     * Uses a new tracker instance and empties the field and the suggestions.
     */
    fun clear() {
        mentionsString = MentionTracker()
        mentionsState.value = emptyList()
        textFieldValueState.value = TextFieldValue()
        mentionsStringState.value = mentionsString
    }
}
