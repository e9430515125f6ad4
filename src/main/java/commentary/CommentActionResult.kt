/*
 * Outcome of a comment action: success, failure with a reason, or still pending.
 */
package commentary

sealed class CommentActionResult {
    object Success: CommentActionResult()
    class Failure(val failureReason: CommentFailureReason): CommentActionResult()
    object Pending: CommentActionResult()
}
