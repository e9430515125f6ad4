/*
 * Holds the flips for one selected comment item together with an action state, and exposes both as
 * read-only flows. selectComment must run before refresh because commentItem is lateinit, and each
 * selection triggers a load. Each refresh loads in viewModelScope and sets both flows from the
 * repository's single result.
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

class FlipsCommentaryViewModel(
    private val commentaryRepository: CommentaryRepository
    ) : ViewModel() {

    lateinit var commentItem: CommentItem
        private set

    private val comments = MutableStateFlow<List<Commentary>>(emptyList())
    private val uiState = MutableStateFlow<CommentActionState>(CommentActionState.Default)

    /**
     * Callers get a read-only view, so only this view model can change the list.
     */
    fun getComments(): Flow<List<Commentary>> = comments.asStateFlow()
    fun getUiState(): StateFlow<CommentActionState> = uiState.asStateFlow()

    fun selectComment(commentItem: CommentItem) {
        this.commentItem = commentItem
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // The repository returns a pair, which is split into the comment list and the new UI
            // state.
            commentaryRepository.getFlips(commentItem).let { (comments, state) ->
                this@FlipsCommentaryViewModel.comments.value = comments
                uiState.value = state
            }
        }
    }
}
