/*
 * Passes the stored upload error to onError, then emits RetryEvent on uploadStatus to enter the
 * uploading-error state.
 */
package app.flip.compose

import kotlinx.coroutines.CoroutineScope

internal class UploadFailureContinuation(
    private val onError: (Throwable) -> Unit,
    private val error: Throwable,
    private val viewModel: CreateFlipViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onError.invoke(error)
        viewModel.uploadStatus.emit(FlipSource.RetryEvent)
    }
}
