/*
 * Reasons a comment action can fail, carried by the failure result.
 */
package commentary

enum class CommentFailureReason {
    UNVERIFIED_USER,
    TOXIC_COMMENT_WARNING,
    OTHER
}
