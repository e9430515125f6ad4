/*
 * Publishes a flip. It reads the tracked mention links and trimmed text, then calls the flip
 * service with the source's URL and social id and the target magazine, storing any failure. The
 * outcome is reported on the main dispatcher. There, a successful flip into a magazine is also
 * tracked, and the callback receives the magazine title and the error or null.
 */
package app.flip.compose

import flap.results.mapResult
import flap.results.LoadResult
import app.serialization.json
import app.feed.data.MentionTracker
import com.flipboard.data.models.Magazine
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.StringFlapResult
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SubmitContentContinuation(
    private val mentionTracker: MentionTracker,
    private val viewModel: CreateFlipViewModel,
    private val source: FlipSource,
    private val magazine: Magazine?,
    private val callback: (String?, Throwable?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val mentionLinks = mentionTracker.mentionLinks
        // Each mention link becomes its own JSON string, and no mentions gives an empty list.
        val tagsJson = mentionLinks.map { json.encodeToString(MentionLink.serializer(), it) }
        val text = mentionTracker.trimmedText

        val error = AtomicReference<Throwable?>()
        // A non-UrlSource such as DomainSource sends an empty source, and only a ContentSource
        // supplies an item id. Without a magazine, the view model's target service is used.
        when (val result = viewModel.flapService.flip(
            status = text,
            itemId = (source as? FlipSource.ContentSource)?.itemSocialId,
            magazineTarget = magazine?.magazineTarget,
            source = (source as? FlipSource.UrlSource)?.url ?: "",
            targetServiceId = magazine?.service ?: viewModel.targetServiceId,
            userId = viewModel.userInfoProvider.userId,
            magazineUserId = magazine?.magazineUserId,
            mentionLinks = tagsJson
        ).mapResult { flapResult: StringFlapResult -> flapResult }) {
            is LoadResult.Success -> {}
            is LoadResult.Failure -> error.set(result.throwable)
        }

        // Report the outcome on the main thread
        scope.launch(context = Dispatchers.Main) {
            // Success is tracked only when a magazine was given and no error was stored.
            magazine?.takeIf { error.get() == null }?.let {
                viewModel.trackPublishSuccess(
                    it,
                    hasCaption = !text.isEmpty(),
                    mentionsSize = mentionLinks.size
                )
            }
            callback(magazine?.title, error.get())
        }
        // Cleared right after the report is launched, so it may turn false before the callback
        // runs.
        viewModel.submitting.value = false
    }
}
