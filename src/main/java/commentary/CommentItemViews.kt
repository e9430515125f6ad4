/*
 * Builds the Compose pieces of a comment thread: a comment-count label, a section header, a row
 * for one comment or reply, and a banner shown while composing a reply. commentaryItem works out
 * its indentation from the size of the commentary's ancestors list. It then lays out an author
 * header with avatar, name and subtitle, the like, reply and overflow buttons, and the body text
 * with mentions. The composables hold no like, disabled or selection state of their own: callers
 * pass flags and callbacks in, and the composables only call back.
 */
package commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import app.feed.data.MentionTracker
import app.mentions.TextWithMentions
import app.ui.images.userAvatarWithBadge
import button.flIconButtonRes
import button.flPainterIconButton
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidImage
import com.flipboard.ui.core.R as UiR
import flipboard.core.R
import app.time.DateFormatter
import app.typography.Typography
import app.typography.expandableText

/**
 * Picks the singular format string only when count is exactly 1, so 0 and every other value use
 * the plural format. In both cases count is also passed as the format argument, so the number
 * appears in the text.
 */
@Composable
fun commentCount(count: Int) {
    itemCountsText(
        text = stringResource(
            if (count == 1) R.string.comment_single_inline_format
            else R.string.comments_multiple_inline_format,
            count,
        ),
    )
}

/**
 * Draws one full-width header line on the primary surface colour, with less bottom padding (4.dp)
 * than top padding (16.dp) so it sits close to the items that follow it.
 */
@Composable
fun commentaryGroupHeader(headerText: String) {
    Text(
        text = headerText,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        color = colorResource(UiR.color.text_primary),
        style = Typography.DisplayStyles.displayMedium,
    )
}

// Renders top-level comments and replies. Replies are indented by 16.dp for every
// ancestor beyond the first, then get a 2.dp connector line and a 16.dp gutter.
@Composable
fun commentaryItem(
    commentary: Commentary,
    authorUsername: String?,
    badgeIconRes: Int?,
    showReply: Boolean,
    replyDisabled: Boolean,
    showLike: Boolean,
    likeDisabled: Boolean,
    isLiked: Boolean,
    overflowOptions: List<OverflowMenuOption>,
    onReplySelect: () -> Unit,
    onClickLike: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (Mention) -> Unit,
) {
    // The row's height is set to IntrinsicSize.Min, which makes it as tall as its tallest child.
    // That gives the connector Spacer below a definite height, so its fillMaxHeight stretches
    // exactly to the height of the comment content.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_primary))
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // A top-level comment has an empty ancestors list, so it gets no indentation, connector
        // line or gutter.
        if (commentary.ancestors.isNotEmpty()) {
            // Worked example: with 3 ancestors the first spacer is (3 - 1) * 16.dp = 32.dp, then
            // the 2.dp line and 16.dp gap follow, so content starts 50.dp in. With 1 ancestor only
            // the line and gap are drawn, an 18.dp offset.
            val generationCount = commentary.ancestors.size
            if (generationCount > 1) {
                Spacer(modifier = Modifier.width((generationCount - 1) * 16.dp))
            }
            Spacer(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(2.dp)
                    .background(colorResource(UiR.color.surface_primary_reverse)),
            )
            Spacer(modifier = Modifier.width(16.dp))
        }
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping the avatar calls the same onClickAuthor as tapping the name below. A
                // null display name is passed as an empty string, and the badge is drawn only when
                // badgeIconRes is non-null.
                userAvatarWithBadge(
                    avatarSize = 32.dp,
                    authorDisplayName = commentary.authorDisplayName ?: "",
                    authorImageUrl = commentary.authorImage?.largestUrl,
                    authorUsername = authorUsername,
                    badgeIconPainter = badgeIconRes?.let { painterResource(id = it) },
                    badgeBackgroundColor = colorResource(R.color.white),
                    badgeBorderColor = colorResource(UiR.color.border_stroke),
                    badgeBorderWidth = 0.75.dp,
                    onClickAuthorImageAvatar = onClickAuthor,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the name and subtitle all width left over after the avatar and
                // buttons. This keeps the action buttons pinned to the right edge while long names
                // ellipsize on one line.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        modifier = Modifier.clickable(onClick = onClickAuthor),
                        text = commentary.authorDisplayName ?: "",
                        color = colorResource(UiR.color.text_primary),
                        style = Typography.LabelStyles.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A timestamp appears in the subtitle only when dateCreated is set; the
                    // formatter also receives the current Context.
                    val timePart = commentary.dateCreated?.let {
                        DateFormatter.formatTimestamp(
                            it,
                            LocalContext.current,
                            false,
                        )
                    }
                    val handlePart = commentary.authorUsername?.let { "@$it" }
                    // listOfNotNull drops whichever part is missing. With both present the
                    // subtitle is the time, a middle dot, then "@" and the username; with only a
                    // username it is just "@username"; with neither it is an empty line.
                    val subtitle = listOfNotNull(timePart, handlePart).joinToString(" · ")
                    Text(
                        text = subtitle,
                        color = colorResource(UiR.color.text_tertiary),
                        style = Typography.TextStyles.smallText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // A liked comment shows the filled heart with tint Color.Unspecified, which keeps
                // the drawable's own colours. An unliked comment shows the outline heart tinted
                // with icon_primary. likeDisabled changes only the alpha, to 0.38.
                if (showLike) {
                    flIconButtonRes(
                        modifier = Modifier.size(32.dp),
                        iconRes = if (isLiked)
                            R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart,
                        padding = Modifier.padding(6.dp),
                        onClick = onClickLike,
                        tint = if (isLiked) Color.Unspecified else colorResource(UiR.color.icon_primary),
                        alpha = if (likeDisabled) 0.38f else 1f,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // The reply button follows the same pattern: replyDisabled dims it to 0.38 alpha,
                // and a trailing 8.dp spacer appears only when the button does.
                if (showReply) {
                    flIconButtonRes(
                        modifier = Modifier.size(32.dp),
                        iconRes = R.drawable.ic_reply_action,
                        onClick = onReplySelect,
                        tint = colorResource(UiR.color.icon_primary),
                        alpha = if (replyDisabled) 0.38f else 1f,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                // The overflow button is not gated by a flag, so it is placed even when the like
                // and reply buttons are hidden. It receives the commentary and the caller's option
                // list.
                moreActionsOverflowButton(
                    modifier = Modifier.size(32.dp),
                    tint = colorResource(UiR.color.icon_primary),
                    commentary = commentary,
                    overflowOptions = overflowOptions,
                )
            }
            // The mention-aware text is built from the commentary once, on first composition, and
            // remember reuses it on recomposition because no key is given.
            val tracker = remember { with(MentionTracker) { commentary.fromCommentary() } }
            TextWithMentions(
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 0.dp),
                rawText = tracker,
                onSelect = onMentionSelected,
            )
        }
    }
}

// Banner naming the comment being replied to, with an optional clear button
// and an optional expandable preview of the replied-to text.
@Composable
fun replyContextBanner(
    replyingToName: String,
    replyingToText: String? = null,
    onClear: (() -> Unit)? = null,
) {
    // The banner uses the tertiary surface colour so it stands apart from the primary-surface
    // comment rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(UiR.color.surface_tertiary)),
    ) {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When a clear callback is given, a 36.dp clear button fills the leading slot.
            // Otherwise a 12.dp spacer is used, which lines the "replying to" text up with the
            // 12.dp start padding of the preview below.
            if (onClear != null) {
                flPainterIconButton(
                    painter = painterResource(id = R.drawable.ic_clear_round),
                    onClick = { onClear() },
                    size = 36.dp,
                    tint = colorResource(R.color.gray45),
                    width = 20.dp,
                )
            } else {
                Spacer(modifier = Modifier.width(12.dp))
            }
            // The name is put into the replying_to_format string and kept to one ellipsized line,
            // whatever its length.
            Text(
                text = stringResource(
                    R.string.replying_to_format,
                    replyingToName,
                ),
                style = Typography.TextStyles.mediumText,
                color = colorResource(UiR.color.text_primary),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
            )
        }

        // The preview is shown only for non-null text. It starts collapsed to 2 lines, with
        // localized more and less labels to expand and collapse it.
        if (replyingToText != null) {
            expandableText(
                text = replyingToText,
                modifier = Modifier.padding(
                    start = 12.dp,
                    top = 0.dp,
                    end = 12.dp,
                    bottom = 8.dp,
                ),
                style = Typography.TextStyles.smallText,
                colorId = colorResource(UiR.color.text_primary),
                maxLinesCollapsed = 2,
                moreLabel = stringResource(R.string.more_button),
                lessLabel = stringResource(R.string.less_button),
            )
        }
    }
}
