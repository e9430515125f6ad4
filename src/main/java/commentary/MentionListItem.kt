package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import kotlin.Unit
import mentions.MentionItem
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Lazy-list row for a mention suggestion, resolving its service icon and selecting it on click.
 */
class MentionListItem(
    private val mentions: List<Mention>,
    private val presenter: CommentaryPresenter
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val mention = mentions[index]
        val flipboardManager = FlipboardManager.instance
        val service = mention.service
        // A profile URL that does not parse gives a null host, which is still passed on for the
        // icon lookup.
        val host = mention.profileUrl.toHttpUrlOrNull()?.host
        val serviceIconUrl = flipboardManager.getServiceIconUrl(service, host)
        // The "activity" service also gets a bundled fediverse drawable; every other service gets
        // none.
        val serviceIconRes = if (mention.service == "activity") R.drawable.ic_service_fediverse else null
        val onClick = remember(presenter) { MentionSelectHandler(presenter) }
        MentionItem(
            Modifier,
            mention,
            serviceIconUrl = serviceIconUrl,
            serviceIconRes = serviceIconRes,
            onClick = onClick,
        )
    }
}
