/*
 * Defines the shared SectionMenuItem instances for the core social buttons and draws them as one
 * Compose row. CoreActionsBar uses coreActionStates.mode to pick the first button (like or star)
 * and the last button (repost, boost or share). It passes each item with its matching ActionState
 * to CoreActionButton. CoreActionButton works out color, count visibility, click behavior and
 * alpha from the item and the state. It reports every tap through the single onClick callback as
 * the action type, a long-click flag and a disabled-or-alternate flag.
 */
package flipboard.gui.section

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import flipboard.core.R

import app.typography.fontSizeSp

import app.ads2.formatCount

/**
 * The item is selectable, so a highlighted state swaps in the filled heart. Because
 * tintSelectedIcon is false, the filled heart keeps its own drawable colors. Long press is
 * enabled.
 */
private val LIKE_ACTION = SectionMenuItem(
    ActionType.LIKE,
    R.string.like_button, R.drawable.ic_blnc_heart, true,
    R.drawable.ic_blnc_heart_filled, tintSelectedIcon = false,
    longPressable = true
)

/**
 * This item has the same ActionType.LIKE as LIKE_ACTION, so onClick cannot tell a star tap from a
 * heart tap; only the label and icons differ.
 */
private val STAR_ACTION = SectionMenuItem(
    ActionType.LIKE,
    R.string.social_action_star, R.drawable.ic_blnc_star, true,
    R.drawable.ic_blnc_star_filled, tintSelectedIcon = false,
    longPressable = true
)

private val COMMENT_ACTION =
    SectionMenuItem(
        ActionType.COMMENT, R.string.write_a_caption_placeholder,
        R.drawable.ic_blnc_comment
    )

private val FLIP_ACTION = SectionMenuItem(
    ActionType.FLIP, R.string.action_sheet_flip_item_into_magazine,
    R.drawable.ic_blnc_flip, longPressable = true
)

/**
 * ALWAYS_GONE means CoreActionButton draws no count Text at all for this item, so the button takes
 * no 48dp count slot.
 */
private val SHARE_ACTION = SectionMenuItem(
    ActionType.SHARE,
    R.string.share_button, R.drawable.ic_blnc_share,
    countDisplay = SectionMenuItem.CountDisplay.ALWAYS_GONE
)

private val REPOST_ACTION = SectionMenuItem(
    ActionType.EXTERNAL_REPOST,
    R.string.social_action_repost, R.drawable.ic_boost,
    countDisplay = SectionMenuItem.CountDisplay.ALWAYS_GONE
)

private val MASTODON_BOOST_ACTION =
    SectionMenuItem(
        ActionType.MASTODON_BOOST,
        R.string.social_action_boost_on_mastodon,
        R.drawable.ic_boost,
        countDisplay = SectionMenuItem.CountDisplay.ALWAYS_GONE
    )

/**
 * Each getter returns the same private instance on every read rather than building a new item.
 */
val likeAction: SectionMenuItem get() = LIKE_ACTION

val starAction: SectionMenuItem get() = STAR_ACTION

val shareAction: SectionMenuItem get() = SHARE_ACTION

val commentAction: SectionMenuItem get() = COMMENT_ACTION

val flipAction: SectionMenuItem get() = FLIP_ACTION

val repostAction: SectionMenuItem get() = REPOST_ACTION

val mastodonBoostAction: SectionMenuItem get() = MASTODON_BOOST_ACTION

/**
 * A full-width row of the core social action buttons: like, comment, flip and a share or repost button
 * depending on the service.
 */
@Composable
fun CoreActionsBar(
    coreActionStates: SocialActionStates,
    // Whether to spread the buttons over the full width of the view, or pack them together.
    compact: Boolean = false,
    // When true, icons and counts are drawn in white instead of the primary icon color.
    backgroundAlwaysDark: Boolean = false,
    // Called with the action type, whether it was a long click, and whether the button was disabled.
    onClick: ((ActionType, Boolean, Boolean) -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(1f)
            .wrapContentHeight()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only MASTODON mode shows the star. Every other mode, including EXTERNAL, shows the
        // heart, and both report ActionType.LIKE.
        val likeAction = if (coreActionStates.mode == ServiceType.MASTODON) {
            STAR_ACTION
        } else {
            LIKE_ACTION
        }
        CoreActionButton(
            item = likeAction,
            state = coreActionStates.likeState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onClick = onClick,
        )
        // Each weight(1f) spacer takes an equal share of the leftover width, spreading the four
        // buttons across the row. When compact is true there are no spacers, and
        // Arrangement.Center packs the buttons in the middle.
        if (!compact) {
            Spacer(Modifier.weight(1f))
        }
        CoreActionButton(
            item = COMMENT_ACTION,
            state = coreActionStates.commentState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onClick = onClick,
        )
        if (!compact) {
            Spacer(Modifier.weight(1f))
        }
        CoreActionButton(
            item = FLIP_ACTION,
            state = coreActionStates.flipState,
            backgroundAlwaysDark = backgroundAlwaysDark,
            onClick = onClick,
        )
        if (!compact) {
            Spacer(Modifier.weight(1f))
        }
        // The fourth slot follows the mode: EXTERNAL shows repost with externalRepostState,
        // MASTODON shows boost with mastodonBoostState, and FLIPBOARD falls to share with
        // shareState.
        when (coreActionStates.mode) {
            ServiceType.EXTERNAL -> {
                CoreActionButton(
                    item = REPOST_ACTION,
                    state = coreActionStates.externalRepostState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onClick = onClick,
                )
            }
            ServiceType.MASTODON -> {
                CoreActionButton(
                    item = MASTODON_BOOST_ACTION,
                    state = coreActionStates.mastodonBoostState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onClick = onClick,
                )
            }
            else -> {
                CoreActionButton(
                    item = SHARE_ACTION,
                    state = coreActionStates.shareState,
                    backgroundAlwaysDark = backgroundAlwaysDark,
                    onClick = onClick,
                )
            }
        }
    }
}

/**
 * Draws one icon, plus a count unless the count display is ALWAYS_GONE, inside a rounded clickable
 * row. Disabled state dims the whole row, and hidden counts keep their space.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CoreActionButton(
    item: SectionMenuItem,
    state: ActionState,
    backgroundAlwaysDark: Boolean,
    onClick: ((ActionType, Boolean, Boolean) -> Unit)? = null,
) {
    val textColorResId = if (backgroundAlwaysDark) {
        R.color.white
    } else {
        com.flipboard.ui.core.R.color.icon_primary
    }
    val count = state.count
    // Because && binds tighter than ||, the count is hidden when showCount is false, or when the
    // item is INVISIBLE_IF_ZERO and the count is 0. For example, showCount true with count 0 and
    // INVISIBLE_IF_ZERO gives hideCount true.
    val hideCount =
        !state.showCount || item.countDisplay == SectionMenuItem.CountDisplay.INVISIBLE_IF_ZERO && count == 0
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .then(
                if (item.longPressable && state.visible && !hideCount) {
                    // Clicks are accepted when enabled or active. A disabled but active button
                    // still fires onClick, with the third argument true, so the caller can respond
                    // to taps on a dimmed button.
                    Modifier.combinedClickable(
                        enabled = state.enabled || state.active,
                        onLongClick = {
                            onClick?.invoke(item.buttonType, true, !state.enabled || state.isAlternate)
                        },
                        onClick = {
                            onClick?.invoke(item.buttonType, false, !state.enabled || state.isAlternate)
                        }
                    )
                } else {
                    Modifier.clickable(
                        enabled = state.enabled || state.active,
                        onClick = {
                            onClick?.invoke(item.buttonType, false, !state.enabled || state.isAlternate)
                        }
                    )
                }
            )
            .alpha(if (state.enabled) 1.0f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The selected icon is used only for selectable items whose state is highlighted;
        // otherwise the normal icon shows.
        val selectedAndHighlighted = item.selectable && state.highlighted
        Icon(
            painter = painterResource(
                if (selectedAndHighlighted) {
                    item.selectedIconResId
                } else {
                    item.iconResId
                }
            ),
            contentDescription = stringResource(item.contentDescriptionResId),
            tint = if (selectedAndHighlighted && !item.tintSelectedIcon) {
                Color.Unspecified
            } else {
                colorResource(id = textColorResId)
            },
        )
        // The count Text is always formatted and laid out at a fixed 48dp width, so buttons keep
        // their size whether or not a count is shown.
        if (item.countDisplay != SectionMenuItem.CountDisplay.ALWAYS_GONE) {
            Text(
                text = count.formatCount(),
                modifier = Modifier
                    .width(48.dp)
                    .then(
                        Modifier.padding(start = 8.dp)
                    )
                    .then(
                        if (hideCount) {
                            // A hidden count is made transparent rather than removed, so the slot
                            // stays 48dp and neighbors don't shift when a count appears.
                            Modifier.alpha(0.0f)
                        } else if (!state.enabled) {
                            // This stacks with the row's 0.5 alpha, so a disabled count draws at
                            // about 0.5 × 0.5 = 0.25 opacity.
                            Modifier.alpha(0.5f)
                        } else {
                            Modifier.alpha(1.0f)
                        }
                    ),
                color = colorResource(id = textColorResId),
                fontSize = fontSizeSp(12),
            )
        }
    }
}
