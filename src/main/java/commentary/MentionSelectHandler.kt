/*
 * Inserts a chosen mention into the presenter's mention model, then sends the model's resulting
 * text to the user state as the comment text.
 */
package commentary

import com.flipboard.data.models.Mention
import kotlin.Unit

internal class MentionSelectHandler(
    private val presenter: CommentaryPresenter
) : (Mention) -> Unit {

    override fun invoke(mention: Mention) {
        presenter.mentionModel.insertMention(mention)
        presenter.userState.onCommentTextChanged(presenter.mentionModel.mentionsStringState.value.text)
    }
}
