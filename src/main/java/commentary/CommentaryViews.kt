/*
 * Material3 composables for the commentary sheet's comment rows and headers. commentaryItem turns
 * sheet-level state into the simpler flags of the row overload it delegates to. The flip and
 * context headers lay out author, magazine, date and caption. Every caption goes through
 * captionText, which shortens long text and builds a mention tracker over the text actually shown,
 * using the links of whatever attribution or context item is passed as its key.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.feed.data.MentionTracker
import app.mentions.TextWithMentions
import app.time.DateFormatter
import app.typography.Typography
import app.ui.images.userAvatarWithBadge
import button.flIconButtonRes
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.ui.core.R as UiR
import flipboard.core.R

/**
 * What the rows of the comment list offer the user: the overflow menu of the row ([overflowOptions]),
 * whether replying is offered ([canReply]) and possible now ([replyDisabled]), and whether long
 * text is shown whole ([showFullText]).
 */
class CommentListState(
    val overflowOptions: List<OverflowMenuOption>,
    val canReply: Boolean,
    val replyDisabled: Boolean,
    val showFullText: Boolean,
)

/** The comment rows of the commentary sheet. */
object CommentItemViews {

    /**
     * One comment: its author (with [serviceDrawableId] as the badge), text with mentions, like,
     * reply and overflow buttons as [listInteractionState] allows. Tapping reply selects the
     * comment to answer ([onAuthorClick]); tapping the author opens their profile ([onLinkClicked]).
     */
    @Composable
    fun commentaryItem(
        item: Commentary,
        serviceIconUrl: String?,
        serviceDrawableId: Int?,
        showAuthor: Boolean,
        requiresFederation: Boolean,
        federationIconVisible: Boolean,
        federationIconEnabled: Boolean,
        isLiked: Boolean,
        listInteractionState: CommentListState,
        onAuthorClick: () -> Unit,
        onLikeClick: () -> Unit,
        onLinkClicked: () -> Unit,
        onMentionClick: (Mention) -> Unit,
    ) {
        // Delegates to a commentaryItem overload with named parameters. The author name is passed
        // only when showAuthor holds. Reply is disabled when either the list says so or federation
        // is required. The like button shows only for comments with an id. Like is disabled only
        // when the federation icon is visible but not enabled: visible and enabled leaves it
        // active, and hidden always leaves it active.
        commentaryItem(
            commentary = item,
            authorUsername = if (showAuthor) item.authorUsername else null,
            badgeIconRes = serviceDrawableId,
            showReply = listInteractionState.canReply,
            replyDisabled = listInteractionState.replyDisabled || requiresFederation,
            showLike = item.id != null,
            likeDisabled = federationIconVisible && !federationIconEnabled,
            isLiked = isLiked,
            overflowOptions = listInteractionState.overflowOptions,
            onReplySelect = onAuthorClick,
            onClickLike = onLikeClick,
            onClickAuthor = onLinkClicked,
            onMentionSelected = onMentionClick,
        )
    }
}

/** The headers of the commentary sheet: the item being discussed and the flip it came from. */
object CommentaryHeaderViews {
    /** Characters of a caption shown before it is opened whole. */
    private const val SHORT_TEXT_LENGTH = 280

    /**
     * The flip the sheet was opened on: who flipped it into which magazine, and the caption.
     * Tapping the author opens their profile ([onLinkClicked]), the magazine opens it
     * ([onLink2Clicked]); the reply button answers the caption ([onAuthorClick]), dimmed while
     * [replyDisabled] holds.
     */
    @Composable
    fun flipAttributionWithCaption(
        attribution: FlipAttribution,
        authorId: String,
        serviceIconDrawableId: Int?,
        showAuthor: Boolean,
        showAuthorBackground: Boolean,
        isLiked: Boolean,
        listInteractionState: CommentListState,
        onAuthorClick: () -> Unit,
        onLinkClicked: () -> Unit,
        onLink2Clicked: () -> Unit,
        onMentionClick: (Mention) -> Unit,
    ) {
        // Read once so the reply button's dimming below uses the list-wide state.
        val replyDisabled = listInteractionState.replyDisabled
        // The secondary surface color marks the author block when showAuthorBackground holds;
        // otherwise it matches the primary surface of the rest of the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(if (showAuthorBackground) UiR.color.surface_secondary else UiR.color.surface_primary))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // With showAuthor false, the whole author row, including the reply button, is left
            // out, and only the caption and date remain.
            if (showAuthor) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge painter is built only when a drawable id is given; with null there
                    // is no badge icon. Tapping the avatar opens the same link as the name.
                    userAvatarWithBadge(
                        avatarSize = 32.dp,
                        authorDisplayName = attribution.authorDisplayName ?: "",
                        authorImageUrl = attribution.authorAvatarUrl,
                        authorUsername = authorId,
                        badgeIconPainter = serviceIconDrawableId?.let { painterResource(id = it) },
                        badgeBackgroundColor = colorResource(R.color.white),
                        badgeBorderColor = colorResource(UiR.color.border_stroke),
                        badgeBorderWidth = 0.75.dp,
                        onClickAuthorImageAvatar = onLinkClicked,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            modifier = Modifier.clickable(onClick = onLinkClicked),
                            text = attribution.authorDisplayName ?: "",
                            color = colorResource(UiR.color.text_primary),
                            style = Typography.LabelStyles.labelMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // The "flipped into" line appears only when the attribution names a target
                        // magazine, and tapping it runs onLink2Clicked rather than the author
                        // link.
                        attribution.targetMagazineTitle?.let { magazineTitle ->
                            Text(
                                modifier = Modifier.clickable(onClick = onLink2Clicked),
                                text = stringResource(R.string.flipped_into_format, magazineTitle),
                                color = colorResource(UiR.color.text_tertiary),
                                style = Typography.TextStyles.smallText,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // The reply button shows only when replying is offered. replyDisabled lowers
                    // its alpha to 0.38 and leaves onAuthorClick wired to the click.
                    if (listInteractionState.canReply) {
                        flIconButtonRes(
                            modifier = Modifier.size(32.dp),
                            iconRes = R.drawable.ic_reply_action,
                            onClick = onAuthorClick,
                            tint = colorResource(UiR.color.icon_primary),
                            alpha = if (replyDisabled) 0.38f else 1f,
                        )
                    }
                }
            }
            // The attribution itself is the key, so captionText takes the mention links from the
            // attribution, and the list state decides whether long captions are shortened.
            captionText(attribution.captionText, attribution, listInteractionState.showFullText, onMentionClick)
            // The date line appears only when a creation time exists; it is formatted with the
            // current composition's context.
            attribution.dateCreated?.let { created ->
                Text(
                    text = DateFormatter.formatTimestamp(created, androidx.compose.ui.platform.LocalContext.current, false),
                    color = colorResource(UiR.color.text_tertiary),
                    style = Typography.TextStyles.smallText,
                )
            }
        }
    }

    /** The item the comments are about, as a sticky header: its title and where it comes from. */
    @Composable
    fun contextItemHeader(contextItem: CommentContextItem) {
        // Title and attribution lines each appear only when non-null, so an item with neither
        // draws just the padded background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(UiR.color.surface_primary))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // At most two lines, cut with an ellipsis, so long titles do not push the comments
            // down.
            contextItem.title?.let {
                Text(
                    text = it,
                    color = colorResource(UiR.color.text_primary),
                    style = Typography.LabelStyles.labelMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            contextItem.attribution?.let {
                Text(
                    text = it,
                    color = colorResource(UiR.color.text_tertiary),
                    style = Typography.TextStyles.smallText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }

    /**
     * A status (a post without a link) the comments are about: its text with mentions, with its
     * attribution above it when the sheet takes comments on it ([allowsCommenting]), as the flip
     * header shows its author.
     */
    @Composable
    fun contextStatusHeader(
        contextItem: CommentContextItem,
        allowsCommenting: Boolean,
        onMentionClick: (Mention) -> Unit,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(UiR.color.surface_primary))
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            // The attribution line shows only when the sheet takes comments on this status.
            if (allowsCommenting) {
                contextItem.attribution?.let {
                    Text(
                        text = it,
                        color = colorResource(UiR.color.text_tertiary),
                        style = Typography.TextStyles.smallText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Uses the caption, or the title when there is none, and always shows it whole,
            // because true is passed for showFullText.
            captionText(contextItem.captionText ?: contextItem.title, contextItem, true, onMentionClick)
        }
    }

    @Composable
    private fun captionText(text: String?, key: Any, showFullText: Boolean, onMentionClick: (Mention) -> Unit) {
        // Null, empty or whitespace-only text draws nothing, not even the top padding.
        if (text.isNullOrBlank()) return
        // Mention links come from whichever type is passed as the key; any other key gives no
        // links.
        val links = when (key) {
            is FlipAttribution -> key.sectionLinks
            is CommentContextItem -> key.sectionLinks
            else -> null
        }
        // Shortened text keeps only the mentions that fall inside what is shown.
        val shown = if (showFullText || text.length <= SHORT_TEXT_LENGTH) text else text.take(SHORT_TEXT_LENGTH) + "…"
        // Remembered on both the key and the shown text, so the tracker is rebuilt when the item
        // or the shortening changes, but not on every recomposition.
        val tracker = remember(key, shown) { with(MentionTracker) { shown.fromText(links) } }
        TextWithMentions(
            modifier = Modifier.padding(top = 8.dp),
            rawText = tracker,
            onSelect = onMentionClick,
        )
    }
}
