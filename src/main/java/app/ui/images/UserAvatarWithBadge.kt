/*
 * Draws round profile pictures through ProfileImage; the badged form stacks an optional badge
 * circle inside an enlarged box, and userAvatar only passes its arguments on.
 */
package app.ui.images

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import images.ProfileImage

/**
 * An author's round avatar, with the badge of their service (when given) in a small circle over
 * its bottom end corner. Tapping the avatar calls [onClickAuthorImageAvatar].
 */
@Composable
fun userAvatarWithBadge(
    avatarSize: Dp,
    authorDisplayName: String,
    authorImageUrl: String?,
    authorUsername: String?,
    badgeIconPainter: Painter?,
    badgeBackgroundColor: Color,
    badgeBorderColor: Color,
    badgeBorderWidth: Dp,
    onClickAuthorImageAvatar: () -> Unit,
) {
    val badgeSize = avatarSize * 0.45f
    // The avatar sits at the box's top start and the badge at its bottom end, and the box is a
    // quarter of a badge larger than the avatar. Example: a 40 dp avatar gets an 18 dp badge in a
    // 44.5 dp box, with 4.5 dp of the badge past the picture's edge.
    Box(modifier = Modifier.size(avatarSize + badgeSize / 4)) {
        // Only an empty display name falls back to the username, which may itself be null; a blank
        // name is kept.
        ProfileImage(
            size = avatarSize,
            name = authorDisplayName.ifEmpty { authorUsername },
            imageUrl = authorImageUrl,
            circular = true,
            modifier = Modifier.clickable(onClick = onClickAuthorImageAvatar),
        )
        if (badgeIconPainter != null) {
            // Clipping before the background keeps the fill round; the border is drawn with the
            // same circle shape.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(badgeSize)
                    .clip(CircleShape)
                    .background(badgeBackgroundColor)
                    .border(badgeBorderWidth, badgeBorderColor, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Unspecified tint keeps the painter's own colours; the null description marks the
                // badge as decorative for accessibility.
                Icon(
                    painter = badgeIconPainter,
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.padding(2.dp),
                )
            }
        }
    }
}

/** The user's round avatar at [avatarSize]; the first letter of [userName] when there is no picture. */
@Composable
fun userAvatar(avatarSize: Dp, avatarUrl: String?, userName: String?, modifier: Modifier = Modifier) {
    ProfileImage(size = avatarSize, name = userName, imageUrl = avatarUrl, circular = true, modifier = modifier)
}
