/*
 * Holds the likes shown for one comment item and exposes them, together with the latest action
 * state, as read-only flows. setCommentItem must run first, because refresh reads the lateinit
 * item and throws if it is unset.
 */
package commentary

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.Commentary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikesCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository,
) : ViewModel() {

    lateinit var commentItem: CommentItem
        private set

    private val comments = MutableStateFlow<List<Commentary>>(emptyList())
    private val actionState = MutableStateFlow<CommentActionState>(CommentActionState.Idle)

    fun setCommentItem(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

    /**
     * Each call starts a new coroutine in the ViewModel scope and earlier ones are not cancelled,
     * so whichever finishes last sets both flows.
     */
    fun refresh() {
        viewModelScope.launch {
            val result = commentaryRepository.getLikes(commentItem)
            comments.value = result.first
            actionState.value = result.second
        }
    }

    fun observeComments(): Flow<List<Commentary>> = comments.asStateFlow()

    fun observeActionState(): StateFlow<CommentActionState> = actionState.asStateFlow()
}
