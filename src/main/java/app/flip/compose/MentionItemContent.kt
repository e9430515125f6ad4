/*
 * Supplies a lazy-list row builder for mention suggestions. Given an index, it renders a
 * MentionRow whose icon URL comes from the mention's service and the host of its userId.
 */
package app.flip.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.mentions.MentionRow
import com.flipboard.data.models.Mention
import flipboard.core.R
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The index reads mentions directly, so the list's item count must not exceed mentions.size. A
 * userId that is not an HTTP URL passes a null host, and only the "activity" service gets the
 * fediverse icon.
 */
fun MentionItemContent(
    mentions: List<Mention>,
    onClick: (Mention) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val mention = mentions[index]

        MentionRow(
            Modifier,
            mention,
            iconUrl = FlipboardManager.getInstance().serviceIconUrl(
                mention.service,
                mention.userId.toHttpUrlOrNull()?.host
            ),
            serviceIcon = if (mention.service == "activity") R.drawable.ic_service_fediverse else null,
            onClick = onClick
        );
}

/** All mention suggestion rows share one content type, so LazyColumn can reuse their layouts. */
internal val MentionContentType: (Mention) -> Any? = { "mention" }
