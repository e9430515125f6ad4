/*
 * Draws one row of a mention picker in Compose: a fixed-size avatar, then a column that takes the
 * remaining width, with the display name (and an optional service icon) over the username line.
 * The whole row is the tap target, and it hands back the same Mention it was given. When both icon
 * sources are present the drawable wins, and with neither an empty Box is placed.
 */
package app.mentions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Mention
import flipboard.core.R
import images.AvatarImage
import images.rememberRemotePainter
import androidx.compose.foundation.Image

/**
 * One suggestion of the mention list: the person's avatar, name and @username, with the icon of
 * their service ([iconUrl], or the drawable [serviceIcon]) beside the name. Tapping picks them.
 */
@Composable
fun MentionRow(
    modifier: Modifier,
    mention: Mention,
    iconUrl: String?,
    serviceIcon: Int?,
    onClick: (Mention) -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick(mention) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarImage(size = 36.dp, userName = mention.userDisplayName, imageUrl = mention.userAvatarUrl)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the avatar and spacer, so long
        // names are cut with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = mention.userDisplayName,
                    color = colorResource(R.color.text_primary),
                    style = MaterialTheme.typography.subtitle2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The remote painter is requested before the when, so it is called on every
                // composition whether or not it ends up drawn.
                val remoteIcon = rememberRemotePainter(iconUrl)
                when {
                    // A drawable icon takes precedence over a remote one, and Color.Unspecified
                    // draws it in its own colours instead of tinting it.
                    serviceIcon != null -> Icon(
                        painterResource(serviceIcon),
                        contentDescription = null,
                        tint = Color.Unspecified,
                        modifier = Modifier.padding(start = 4.dp).size(14.dp),
                    )
                    remoteIcon != null -> Image(remoteIcon, null, Modifier.padding(start = 4.dp).size(14.dp))
                    else -> Box {}
                }
            }
            Text(
                text = mention.usernameDisplay,
                color = colorResource(R.color.text_secondary),
                style = MaterialTheme.typography.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
