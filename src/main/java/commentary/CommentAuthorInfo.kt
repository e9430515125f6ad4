/*
 * The three cases share displayName. One stores it as given; the others read it from the wrapped
 * attribution or comment each time it is asked.
 */
package commentary

import com.flipboard.data.models.Commentary

/**
 * Whom the comment being written answers: a comment of the thread, the flip's attribution (its
 * caption), or the comment picked with the reply button. Its [displayName] is shown in the reply
 * banner above the text field.
 */
sealed class CommentAuthorInfo {
    abstract val displayName: String?

    class FromCommentary(val commentary: Commentary, override val displayName: String?) : CommentAuthorInfo()

    class FromAttribution(val attribution: FlipAttribution) : CommentAuthorInfo() {
        override val displayName: String?
            get() = attribution.authorDisplayName
    }

    /**
     * Unlike FromCommentary, the name here always follows the comment's own authorDisplayName.
     */
    class Reply(val commentary: Commentary) : CommentAuthorInfo() {
        override val displayName: String?
            get() = commentary.authorDisplayName
    }
}
