/*
 * Small composables for the commentary tabs: count headers, one row per like, and a comment's
 * overflow menu button. The likes header builds its own singular or plural text; the comments and
 * flips headers hand the count to other composables. LikeItem works out a display name and a
 * profile link from the Commentary. moreActionsOverflowButton keeps its own open state and maps
 * each option type to a fixed label.
 */
package commentary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.typography.Typography
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import images.ProfileImage
import com.flipboard.ui.core.R as UiR

/** The count line above a list of comments, likes or flips ("3 comments"). */
@Composable
fun itemCountsText(text: String) {
    // Full-width and padded, so it lines up with the rows listed under it.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = colorResource(UiR.color.text_secondary),
        style = Typography.TextStyles.smallText,
    )
}

/** The head of the comments tab: how many comments there are. */
@Composable
fun CommentsHeader(commentCount: Int) {
    // Hands the count straight to commentCount, which draws it.
    commentCount(commentCount)
}

/** The head of the flips tab: how many times the item was flipped. */
@Composable
fun FlipsHeader(flipCount: Int) {
    // Hands the count to FlipsCountDisplay, which draws it.
    FlipsCountDisplay(flipCount)
}

/** The head of the likes tab: how many people liked the item. */
@Composable
fun LikesHeader(likeCount: Int) {
    // Only exactly 1 takes the singular: 1 gives "1 like", while 0 gives "0 likes" and 12 gives
    // "12 likes".
    itemCountsText(if (likeCount == 1) "1 like" else "$likeCount likes")
}

/**
 * One person who liked the item: avatar and name, "(You)" after the current user's. Tapping the
 * row opens their profile, the first link of the like.
 */
@Composable
fun LikeItem(commentary: Commentary, currentUserId: String?, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // The profile is the first section link. When there are none, the row is not clickable at all,
    // instead of being clickable and doing nothing.
    val profileLink = commentary.sectionLinks?.firstOrNull()
    // Prefers the display name, then the username, else an empty string, which ProfileImage and
    // the name line both use.
    val name = commentary.authorDisplayName ?: commentary.authorUsername ?: ""
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = profileLink != null) { profileLink?.let(onSectionLinkClick) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileImage(size = 36.dp, name = name, imageUrl = commentary.authorImage?.largestUrl, circular = true)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (currentUserId != null && commentary.userId == currentUserId) "$name (You)" else name,
                color = colorResource(UiR.color.text_primary),
                style = Typography.TextStyles.bodySemiboldText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The "@username" line is left out entirely when the username is null.
            commentary.authorUsername?.let {
                Text(
                    text = "@$it",
                    color = colorResource(UiR.color.text_secondary),
                    style = Typography.TextStyles.smallText,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The "more" button of a comment: a menu of [overflowOptions], each run on [commentary] when
 * picked. It shows even when there are no options (the menu is then empty).
 */
@Composable
fun moreActionsOverflowButton(
    modifier: Modifier,
    tint: Color,
    commentary: Commentary?,
    overflowOptions: List<OverflowMenuOption>,
) {
    // The menu's open state lives in this composition, so each comment's button opens
    // independently.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = modifier) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null, tint = tint)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            for (option in overflowOptions) {
                // Each pick closes the menu before running the option's action on the comment,
                // which may be null.
                DropdownMenuItem(onClick = {
                    expanded = false
                    option.action(commentary)
                }) {
                    Text(overflowLabel(option.type))
                }
            }
        }
    }
}

/**
 * An exhaustive when, so adding an OverflowOptionType value will not compile until it gets a label
 * here.
 */
private fun overflowLabel(type: OverflowOptionType): String = when (type) {
    OverflowOptionType.REMOVE -> "Delete"
    OverflowOptionType.COPY -> "Copy"
    OverflowOptionType.BLOCK -> "Block user"
    OverflowOptionType.MUTE -> "Mute user"
    OverflowOptionType.REPORT -> "Report"
}
