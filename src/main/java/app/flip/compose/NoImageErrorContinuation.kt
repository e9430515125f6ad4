/*
 * Reports a "No Image" RuntimeException to onError, then emits RetryEvent on uploadStatus to enter
 * the uploading-error state.
 */
package app.flip.compose

import kotlinx.coroutines.CoroutineScope

internal class NoImageErrorContinuation(
    private val onError: (Throwable) -> Unit,
    private val viewModel: CreateFlipViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onError.invoke(RuntimeException("No Image"))
        viewModel.uploadStatus.emit(FlipSource.RetryEvent)
    }
}
