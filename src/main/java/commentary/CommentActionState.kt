/*
 * Reduces request outcomes to two states. Success and the initial state are the same Idle object,
 * so they cannot be told apart.
 */
package commentary

import com.flipboard.networking.flap.data.FlapResult

/**
 * What a commentary request (load, delete, report) left to report: nothing (Idle, also the state
 * after a success) or a failure carrying the server's answer.
 */
sealed class CommentActionState {
    data object Idle : CommentActionState()

    /**
     * Not a data class, so two failures are equal only if they are the same instance.
     */
    class Failure(val result: FlapResult) : CommentActionState()

    companion object {
        /** A request that succeeded leaves nothing to report. */
        val Success: CommentActionState get() = Idle

        /** Before any request has run. */
        val Default: CommentActionState get() = Idle

        fun Failed(result: FlapResult): CommentActionState = Failure(result)
    }
}
