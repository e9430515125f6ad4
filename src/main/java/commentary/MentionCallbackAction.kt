/*
 * Function object that reports a comment's author, built from the commentary and its display name,
 * to the callback with the federation flag.
 */
package commentary

import com.flipboard.data.models.Commentary

internal class MentionCallbackAction(
    private val onAuthorClick: ((CommentAuthorInfo, Boolean) -> Unit),
    private val item: Commentary,
    private val requiresFederation: Boolean,
) : () -> Unit {
    fun invokeCallback() {
        onAuthorClick(
            CommentAuthorInfo.FromCommentary(item,
                item.authorDisplayName), requiresFederation)
    }

    override operator fun invoke() {
        invokeCallback()
    }
}
