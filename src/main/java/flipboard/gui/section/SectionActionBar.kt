/*
 * Shows an item's like, comment, flip and share buttons in one Compose row. Each button is a
 * tappable icon with an optional count. The caller supplies `ActionBarData`, and `render` hides
 * the buttons its flags turn off. `render` reports each tap through one callback rather than
 * handling it. Counts appear only when `showCounts` is set and the count is above zero.
 */
package flipboard.gui.section

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import flipboard.core.R

/** The actions of an item's action bar. */
enum class ActionBarAction {
    LIKE,
    COMMENT,
    FLIP,
    SHARE,
}

/** What an item's action bar shows: the counts of its actions and whether the user liked it. */
data class ActionBarData(
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val flipCount: Int = 0,
    val isLiked: Boolean = false,
    val canComment: Boolean = true,
    val canFlip: Boolean = true,
    val canShare: Boolean = true,
)

/** The compose action bar of an item: like, comment, flip and share, with their counts. */
object SectionActionBar {

    /**
     * Shows the bar for [data] (in light colors when [inverted], with the counts when
     * [showCounts]). A tap calls [onAction] with the action, whether the item is liked now, and
     * whether the action turns the like on.
     */
    @Composable
    fun render(
        data: ActionBarData,
        inverted: Boolean,
        showCounts: Boolean,
        onAction: (ActionBarAction, Boolean, Boolean) -> Unit,
    ) {
        // One tint serves every icon and count: white on inverted bars, the theme's primary text
        // colour otherwise.
        val tint = if (inverted) Color.White else colorResource(com.flipboard.ui.core.R.color.text_primary)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Like is always shown. For an item not yet liked, a tap reports (`LIKE`, false,
            // true), and for a liked one (`LIKE`, true, false).
            button(
                if (data.isLiked) R.drawable.ic_blnc_heart_filled else R.drawable.ic_blnc_heart,
                stringResource(R.string.like_button), tint, if (showCounts) data.likeCount else 0,
            ) { onAction(ActionBarAction.LIKE, data.isLiked, !data.isLiked) }
            // The comment icon has no content description.
            if (data.canComment) {
                button(R.drawable.ic_blnc_comment, null, tint, if (showCounts) data.commentCount else 0) {
                    onAction(ActionBarAction.COMMENT, data.isLiked, false)
                }
            }
            if (data.canFlip) {
                button(R.drawable.ic_blnc_flip, stringResource(R.string.flip_button), tint, if (showCounts) data.flipCount else 0) {
                    onAction(ActionBarAction.FLIP, data.isLiked, false)
                }
            }
            if (data.canShare) {
                // Share never shows a count.
                button(R.drawable.ic_blnc_share, stringResource(R.string.share_button), tint, 0) {
                    onAction(ActionBarAction.SHARE, data.isLiked, false)
                }
            }
        }
    }

    @Composable
    private fun button(icon: Int, label: String?, tint: Color, count: Int, onClick: () -> Unit) {
        Row(
            Modifier.clickable(onClick = onClick).padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(icon), contentDescription = label, tint = tint, modifier = Modifier.size(24.dp))
            if (count > 0) {
                Spacer(Modifier.width(4.dp))
                Text(count.toString(), color = tint)
            }
        }
        // The 24dp gap sits outside the clickable row, so it is not tappable; it follows the last
        // button too.
        Spacer(Modifier.width(24.dp))
    }
}
