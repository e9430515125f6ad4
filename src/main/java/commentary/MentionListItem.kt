/*
 * Builds the item content for a lazy list of mentions, one index at a time, and hands each mention
 * to MentionRow with a click handler that remember keeps for each presenter. The icon URL comes
 * from FlipboardManager, using the mention's service and the host parsed from its userId. A
 * drawable icon is added only when the service is "activity".
 */
package commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import kotlin.Unit
import app.mentions.MentionRow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A userId that is not a valid http or https URL gives a null host, so serviceIconUrl is called
 * with null. Any service other than "activity" gets a null drawable.
 */
fun MentionListItem(
    mentions: List<Mention>,
    presenter: CommentaryPresenter
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val mention = mentions[index]
        val flipboardManager = FlipboardManager.instance
        val service = mention.service
        val host = mention.userId.toHttpUrlOrNull()?.host
        val serviceIconUrl = flipboardManager.serviceIconUrl(service, host)
        val serviceIconRes = if (mention.service == "activity") R.drawable.ic_service_fediverse else null
        val onClick = remember(presenter) { MentionSelectHandler(presenter) }
        MentionRow(
            Modifier,
            mention,
            iconUrl = serviceIconUrl,
            serviceIcon = serviceIconRes,
            onClick = onClick,
        )
}
