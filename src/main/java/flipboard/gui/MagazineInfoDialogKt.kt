/*
 * Builds the Compose pieces of a magazine info screen: a top bar with back and follow controls, a
 * header with cover and byline, a description, a contributors header and rows, owner buttons and a
 * notifications switch. Private composables do the layout, and the internal show functions are the
 * entry points that forward their arguments to them. Some of those entry points turn
 * MagazineInfoViewModel enum actions into calls on the dialog's activity, section and view model.
 * Most state flows in as plain parameters. The notification flag lives in a caller-owned
 * MutableState, and the contributor list's expanded flag is held by the caller and changed through
 * onShowAllChanged.
 */
package flipboard.gui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import button.FlButton
import button.FlIconButton
import button.FlResourceIconButton
import coil3.compose.AsyncImage
import com.flipboard.data.models.Commentary
import com.flipboard.ui.core.R as CoreUiResources
import flipboard.core.R as AppResources
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.Author
import images.UserAvatar
import ads.reporting.inviteContributors
import flipboard.gui.section.acceptInvite
import androidx.compose.runtime.MutableState
import flipboard.activities.FlipboardActivity
import app.typography.AppTypography

/**
 * Lays out the back button at the start and the follow-state button at the end, on the header
 * background colour.
 */
@Composable
private fun TopBar(
    action: MagazineInfoViewModel.FollowAction,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    Row(
        modifier = Modifier
            .background(colorResource(id = AppResources.color.magazine_info_header_background))
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        FlIconButton(
            iconVector = Icons.Filled.ArrowBack,
            onClick = { onBack() },
            contentColor = colorResource(CoreUiResources.color.text_primary)
        )
        // The weighted spacer takes all leftover width, which pushes the action button to the
        // right edge, 16dp from the end.
        Spacer(modifier = Modifier.weight(1f))
        ActionButton(
            action = action,
            onClick = onAction
        )
        Spacer(modifier = Modifier.width(16.dp))
    }
}


/**
 * Maps a FollowAction to a label, text colour, fill and border, and draws an 8dp-rounded pill. It
 * is hidden for None, and it reacts to taps only for Follow and Unfollow, so the Owner variant
 * acts as a static badge.
 */
@Composable
private fun ActionButton(action: MagazineInfoViewModel.FollowAction, onClick: () -> Unit) {
    // Actions other than Follow, Owner and Unfollow get an empty label; None never shows, because
    // the pill is hidden then.
    val actionLabel = when (action) {
        MagazineInfoViewModel.FollowAction.Follow -> stringResource(AppResources.string.social_button_follow)
        MagazineInfoViewModel.FollowAction.Owner -> stringResource(AppResources.string.magazine_info_owner)
        MagazineInfoViewModel.FollowAction.Unfollow -> stringResource(AppResources.string.unfollow_button)
        else -> ""
    }
    // Follow is the only case with gray text on a white fill; every other action uses white text.
    val buttonTextColor = when (action) {
        MagazineInfoViewModel.FollowAction.Follow -> colorResource(AppResources.color.gray)
        else -> colorResource(AppResources.color.white)
    }
    // Unfollow and other actions fall to the else branch, so no fill colour is given and the 1dp
    // white border is the visible outline.
    val buttonBackGroundColor = when (action) {
        MagazineInfoViewModel.FollowAction.Follow -> colorResource(AppResources.color.white)
        MagazineInfoViewModel.FollowAction.Owner -> colorResource(AppResources.color.magazine_info_owner_blue)
        else -> Color.Unspecified
    }
    val buttonBorderStroke = when (action) {
        MagazineInfoViewModel.FollowAction.Follow -> BorderStroke(
            1.dp,
            colorResource(AppResources.color.white)
        )

        MagazineInfoViewModel.FollowAction.Owner -> BorderStroke(
            1.dp,
            colorResource(AppResources.color.magazine_info_owner_blue)
        )

        else -> BorderStroke(1.dp, colorResource(AppResources.color.white))
    }
    // Animates the pill in and out when the action changes to or from None, rather than removing
    // it abruptly.
    AnimatedVisibility(visible = action != MagazineInfoViewModel.FollowAction.None) {
        Box(
            modifier = Modifier
                .clickable(
                    enabled = action == MagazineInfoViewModel.FollowAction.Follow || action == MagazineInfoViewModel.FollowAction.Unfollow,
                    role = Role.Button,
                    onClick = onClick
                )
                .background(
                    color = buttonBackGroundColor,
                    shape = RoundedCornerShape(8.dp)
                )
                .border(buttonBorderStroke, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The label is uppercased here, so the string resources can stay in normal case.
            Text(
                text = actionLabel.uppercase(),
                modifier = Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 6.dp
                ),
                color = buttonTextColor,
                style = TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppTypography.fontFamily,
                    textAlign = TextAlign.Center
                )
            )
        }

    }
}

/**
 * Builds the byline first, then places the thumbnail and a two-line text column with 16dp outer
 * gaps and 12dp between the image and the text.
 */
@Composable
private fun InfoHeader(
    title: String,
    author: Author?,
    isAuthor: Boolean,
    contributors: List<Commentary>,
    commentary: Commentary?,
    imageUrl: String?
) {
    // This call reads string resources, which is why it must run inside composition rather than in
    // the view model.
    val contributorsDisplayString = generateContributorsDisplayString(
        author,
        isAuthor,
        magazineContributors = contributors,
        commentary
    )
    Row(
        modifier = Modifier.background(
            colorResource(id = AppResources.color.magazine_info_header_background)
        ).fillMaxWidth().padding(
            horizontal = 0.dp,
            vertical = 16.dp
        ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(16.dp))
        MagazineThumbnail(title, imageUrl)
        Spacer(modifier = Modifier.width(12.dp))
        // The weighted column fills the width between the thumbnail and the end spacer, so a long
        // title is ellipsized instead of squeezing the image.
        Column(
            modifier = Modifier.wrapContentHeight().weight(1F)
        ) {
            Text(
                text = title.uppercase(),
                color = colorResource(id = AppResources.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTypography.Title.medium
            )
            // The byline wraps to at most three lines; a null byline renders as empty text.
            Text(
                text = contributorsDisplayString.orEmpty(),
                color = colorResource(id = AppResources.color.white),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = AppTypography.Caption.medium
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
    }
}

/**
 * Draws a fixed 56 by 69dp cover with 8dp corners. A null or empty URL gives the logo placeholder
 * instead of a network load.
 */
@Composable
private fun MagazineThumbnail(
    title: String,
    imageUrl: String?
) {
    val shape = RoundedCornerShape(8.dp)
    val thumbnailWidth = 56.dp
    val thumbnailHeight = 69.dp
    if (imageUrl.isNullOrEmpty()) {
        // Placeholder with the logo when the magazine has no cover image
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier.width(thumbnailWidth).height(thumbnailHeight)
                .border(BorderStroke(2.dp, colorResource(id = AppResources.color.translucent_black_12)), shape)
                .background(
                    colorResource(id = CoreUiResources.color.surface_primary_reverse),
                    shape
                )
                .clip(shape)
        ) {
            // The logo sits in the bottom-right corner, inset 10dp. The empty content description
            // leaves it unnamed for accessibility, since it is decorative.
            Icon(
                painter = painterResource(AppResources.drawable.ic_flip_logo_small),
                contentDescription = "",
                modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp),
                tint = Color.White
            )
        }
    } else {
        // Coil loads the URL; Crop fills the whole box, and the clip rounds the image corners to
        // match the placeholder shape.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            modifier = Modifier.width(thumbnailWidth).height(thumbnailHeight).clip(shape),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Shows the magazine description in secondary text colour, 24dp below the header content.
 */
@Composable
private fun InfoDescription(description: String) {
    Text(
        text = description,
        modifier = Modifier.padding(top = 24.dp),
        color = colorResource(id = CoreUiResources.color.text_secondary),
        style = AppTypography.Body.medium,
    )
}

/**
 * Renders the uppercase contributors title, then the invite-type button and, for an owner with
 * contributors, the manage or edit toggle.
 */
@Composable
private fun ContributorHeader(
    followAction: MagazineInfoViewModel.FollowAction,
    inviteAction: MagazineInfoViewModel.InviteAction,
    showManageContributors: Boolean,
    canEditContributors: Boolean,
    onInviteAction: () -> Unit,
    onManageContributors: () -> Unit
) {
    // Only Leave is drawn in the brand red; every other invite action uses black text.
    val actionColorResId = when (inviteAction) {
        MagazineInfoViewModel.InviteAction.Leave -> AppResources.color.brand_red
        else -> AppResources.color.text_black
    }
    // None maps to an empty label, which is harmless because the button is hidden for None.
    val actionLabel = when (inviteAction) {
        MagazineInfoViewModel.InviteAction.Leave -> stringResource(AppResources.string.magazine_info_leave_contributors)
        MagazineInfoViewModel.InviteAction.InviteOthers -> stringResource(AppResources.string.invite_contributors_short_button)
        MagazineInfoViewModel.InviteAction.Verify -> stringResource(AppResources.string.accept_invite_magazine_cover_button)
        else -> ""
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(AppResources.string.contributors_header).uppercase(),
            color = colorResource(CoreUiResources.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        // The manage button needs both the Owner follow state and a non-empty contributor flag
        // from the caller.
        val showManage = followAction == MagazineInfoViewModel.FollowAction.Owner && showManageContributors
        // When the manage button follows, the bottom padding drops to 0, so the two buttons sit
        // together; otherwise a 12dp gap separates the invite button from the list.
        AnimatedVisibility(
            visible = inviteAction != MagazineInfoViewModel.InviteAction.None,
            modifier = Modifier.padding(bottom = if (showManage) 0.dp else 12.dp)
        ) {
            FlButton(
                onClick = onInviteAction,
                text = actionLabel,
                textColor = colorResource(actionColorResId)
            )
        }

        // The manage button reuses actionColorResId, so its text colour follows the invite action;
        // it turns red when that action is Leave.
        AnimatedVisibility(
            visible = showManage,
            modifier = Modifier.padding(bottom = 12.dp)
        ) {
            // canEditContributors switches the label: the caller passes its expanded flag here, so
            // the label changes each time the list toggles.
            val editManageLabel = if (canEditContributors) {
                stringResource(AppResources.string.magazine_menu_edit_contributors)
            } else {
                stringResource(AppResources.string.magazine_info_manage_contributors)
            }
            FlButton(
                onClick = onManageContributors,
                text = editManageLabel,
                textColor = colorResource(actionColorResId)
            )

        }
    }
}

/**
 * Draws one contributor row with avatar, name, optional subtitle, optional owner badge and
 * optional remove button. Its corner rounding depends on its position in the list.
 */
@Composable
private fun ContributorItem(
    name: String,
    subtitle: String?,
    imageUrl: String?,
    showRemoveIcon: Boolean,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    isOwner: Boolean = false,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    // Only the outer corners of the first and last item in the list are rounded
    val shape: Shape = when {
        // A single row that is both first and last gets all four corners rounded at 14dp.
        isFirst && isLast -> RoundedCornerShape(14.dp)
        isFirst -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)
        isLast -> RoundedCornerShape(bottomEnd = 14.dp, bottomStart = 14.dp)
        else -> RectangleShape
    }
    // The shaped background is drawn before the padding and the clickable. As a result, the
    // clickable region is the inner area, excluding the 8dp vertical padding.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(colorResource(CoreUiResources.color.surface_tertiary), shape)
            .padding(vertical = 8.dp)
            .clickable(enabled = true, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        UserAvatar(
            size = 48.dp,
            name = name,
            imageUrl = imageUrl
        )
        Spacer(modifier = Modifier.width(16.dp))
        // The weighted text column takes the space left after the avatar and trailing controls, so
        // long names ellipsize on one line.
        Column(
            modifier = Modifier.wrapContentHeight().weight(1.0F),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = colorResource(CoreUiResources.color.text_primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // A null subtitle drops the second line entirely rather than leaving an empty gap.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colorResource(CoreUiResources.color.text_tertiary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
        // The owner badge gets a no-op click; ActionButton also disables clicks for Owner, so
        // tapping it does nothing.
        if (isOwner) {
            ActionButton(
                action = MagazineInfoViewModel.FollowAction.Owner,
                onClick = {}
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        // The remove button is never shown on the owner row, even when showRemoveIcon is true.
        if (showRemoveIcon && !isOwner) {
            FlResourceIconButton(
                iconResId = AppResources.drawable.ic_clear_round,
                onClick = onRemove,
                modifier = Modifier,
                enabled = true,
                contentDescription = "",
                contentColor = colorResource(AppResources.color.gray45)
            )
        }
    }
}

/**
 * Builds the byline list in this order: the current user's name with a suffix, the author, then
 * the other contributors, capped by buildBylineText at 3. Example: author Ann, isAuthor false, own
 * commentary Bo, contributors [Bo, Cy] gives Bo with suffix, Ann, Cy.
 */
@Composable
fun generateContributorsDisplayString(
    author: Author?,
    isAuthor: Boolean,
    magazineContributors: List<Commentary>,
    commentary: Commentary?
): String? {
    // The suffix is the resource text wrapped in parentheses and appended after a space to
    // whichever name belongs to the current user.
    val youAppend = "(" + stringResource(AppResources.string.magazine_info_contributors_you_append) + ")"
    val commentaryAuthorDisplayName = commentary?.authorDisplayName
    val subscriberCommentaryDisplayName = when {
        commentary != null && commentaryAuthorDisplayName != null -> "$commentaryAuthorDisplayName $youAppend"
        else -> null
    }

    val authorNames = mutableListOf<String>()

    // If the current user is the author, their own commentary name is skipped, since the author
    // entry below already carries the suffix; this keeps them from being listed twice.
    if (subscriberCommentaryDisplayName != null && !isAuthor) {
        authorNames.add(subscriberCommentaryDisplayName)
    }
    if (author?.authorDisplayName != null) {
        authorNames.add(
            when {
                // For the author, only the isAuthor flag decides whether the suffix is added.
                isAuthor -> "${author.authorDisplayName} $youAppend"
                else -> author.authorDisplayName
            }
        )
    }

    // Subtracting the commentary removes only its first equal entry from the contributors, so the
    // current user is not repeated. Entries without a display name are dropped.
    authorNames.addAll((magazineContributors - commentary).mapNotNull { it?.authorDisplayName })
    // A null result from buildBylineText becomes an empty string, so this function in practice
    // returns a non-null value.
    return FeedItemAttribution.buildBylineText(authorNames.toList(), 3) ?: ""
}

/**
 * Stacks the two owner buttons centred, with the edit button in black above the delete button in
 * brand red.
 */
@Composable
private fun OwnerActions(
    onEditMagazineClicked: () -> Unit,
    onDeleteMagazineClicked: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FlButton(
            onClick = onEditMagazineClicked,
            text = stringResource(AppResources.string.magazine_info_edit_magazine_details),
            textColor = colorResource(AppResources.color.text_black)
        )
        FlButton(
            onClick = onDeleteMagazineClicked,
            text = stringResource(AppResources.string.delete_section_alert_title),
            textColor = colorResource(AppResources.color.brand_red)
        )
    }
}

/**
 * A controlled switch row: it never stores the flag itself and only reports the requested new
 * value.
 */
@Composable
private fun NotificationsSection(
    notifyOnUpdate: Boolean,
    onNotifyOnUpdateToggled: (Boolean) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(AppResources.string.magazine_info_notifications).uppercase(),
            color = colorResource(CoreUiResources.color.text_tertiary),
            style = TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppTypography.fontFamily,
                letterSpacing = 0.4.sp,
                lineHeight = 18.sp
            )
        )
        // The 22dp gap separates the uppercase section title from the toggle row.
        Spacer(modifier = Modifier.height(22.dp))
        Row(
            modifier = Modifier.fillMaxWidth().clickable {
                // A tap anywhere on the row asks for the opposite of the current value. The UI
                // flips only once the caller passes the new notifyOnUpdate back in.
                onNotifyOnUpdateToggled(!notifyOnUpdate)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Notifications,
                contentDescription = stringResource(AppResources.string.magazine_info_content_updates),
                modifier = Modifier.size(14.dp),
                tint = colorResource(CoreUiResources.color.icon_primary)
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = stringResource(AppResources.string.magazine_info_content_updates),
                modifier = Modifier.wrapContentHeight().weight(1f),
                color = colorResource(CoreUiResources.color.text_primary),
                style = AppTypography.Body.large
            )
            // The switch reports through the same callback as the row, so both paths update the
            // same state.
            Switch(
                checked = notifyOnUpdate,
                onCheckedChange = onNotifyOnUpdateToggled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colorResource(AppResources.color.brand_red),
                    uncheckedThumbColor = colorResource(CoreUiResources.color.divider_tertiary)
                )
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // A gray divider separates the toggle from the explanatory text below it.
        Divider(color = colorResource(AppResources.color.gray45), )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            stringResource(AppResources.string.magazine_info_turn_on_updates_explanation),
            color = colorResource(CoreUiResources.color.text_tertiary),
            style = AppTypography.Body.small
        )
    }
}

/** The dialog's top bar: back, then the follow, unfollow or owner button. */
@Composable
internal fun showTopBar(
    followAction: MagazineInfoViewModel.FollowAction,
    onBack: () -> Unit,
    onAction: () -> Unit
) {
    // Passes the follow action and both callbacks through unchanged.
    TopBar(action = followAction, onBack = onBack, onAction = onAction)
}

/** Cover, title and byline of the magazine. */
@Composable
internal fun showInfoHeader(
    title: String,
    author: Author?,
    isAuthor: Boolean,
    commentaries: List<Commentary>,
    currentUserCommentary: Commentary?,
    imageUrl: String?
) {
    // The commentaries become the byline contributors, and currentUserCommentary is the entry
    // tagged with the suffix.
    InfoHeader(title, author, isAuthor, commentaries, currentUserCommentary, imageUrl)
}

@Composable
internal fun showInfoDescription(description: String) {
    // Forwards the description text unchanged.
    InfoDescription(description)
}

/** The update notifications switch; flipping it writes [notificationsEnabled]. */
@Composable
internal fun showNotificationSection(notificationsEnabled: MutableState<Boolean>) {
    // Reads the current value for display; the lambda writes the new value back, which recomposes
    // any reader of this state.
    NotificationsSection(
        notifyOnUpdate = notificationsEnabled.value,
        onNotifyOnUpdateToggled = { notificationsEnabled.value = it }
    )
}

/**
 * The contributors title with the invite (or leave) button and, for the owner, the button that
 * shows every contributor with their remove buttons ([showAll]) or folds the list again.
 */
@Composable
internal fun showInfoContributorHeader(
    followAction: MagazineInfoViewModel.FollowAction,
    inviteAction: MagazineInfoViewModel.InviteAction,
    commentaries: List<Commentary>,
    dialog: MagazineInfoDialog,
    showAll: Boolean,
    onShowAllChanged: (Boolean) -> Unit
) {
    // showManageContributors is true only for a non-empty commentary list, and canEditContributors
    // receives showAll, so the toggle label reflects whether the list is expanded.
    ContributorHeader(
        followAction = followAction,
        inviteAction = inviteAction,
        showManageContributors = commentaries.isNotEmpty(),
        canEditContributors = showAll,
        onInviteAction = {
            when (inviteAction) {
                // Inviting runs only when the dialog's activity is a FlipboardActivity; for any
                // other activity the tap does nothing.
                MagazineInfoViewModel.InviteAction.InviteOthers -> (dialog.activity as? FlipboardActivity)?.let {
                    inviteContributors(it, dialog.section, null, "magazine_view")
                }
                // Leaving does not act directly; it asks the view model to show its leave-magazine
                // confirmation.
                MagazineInfoViewModel.InviteAction.Leave -> dialog.viewModel.showLeaveMagazineDialog(true)
                // Accepting an invite uses the section and its remoteId, then refreshes the
                // magazine through the view model once the completion callback runs.
                MagazineInfoViewModel.InviteAction.Verify -> (dialog.activity as? FlipboardActivity)?.let {
                    acceptInvite(it, dialog.section, dialog.section.remoteId) { dialog.viewModel.refreshMagazine() }
                }
                else -> Unit
            }
        },
        onManageContributors = { onShowAllChanged(!showAll) }
    )
}

/**
 * One contributor row: a tap opens their profile; the owner also gets a button that asks to
 * remove them.
 */
@Composable
internal fun showInfoContributorItem(
    commentary: Commentary,
    isLast: Boolean,
    isCurrentUserOwner: Boolean,
    dialog: MagazineInfoDialog
) {
    // A missing display name becomes empty text, and the avatar uses the largest image URL.
    // isFirst keeps its false default, so these rows have square tops below the owner row.
    ContributorItem(
        name = commentary.authorDisplayName ?: "",
        subtitle = commentary.authorDescription,
        imageUrl = commentary.authorImage?.largestUrl,
        showRemoveIcon = isCurrentUserOwner,
        isLast = isLast,
        onClick = SectionLinkFinder(dialog, commentary),
        onRemove = CommentarySelector(dialog, commentary)
    )
}

/**
 * The owner's row at the top of the contributor list; it closes the list when no contributor
 * rows follow ([showChildren]).
 */
@Composable
internal fun showContributorItem(
    name: String?,
    collectedBy: String?,
    imageUrl: String?,
    isBlocked: Boolean,
    enableContributorActions: Boolean,
    showChildren: Boolean,
    withFollowRequestSent: Boolean,
    onClick: () -> Unit,
    onRemoveContributor: () -> Unit
) {
    // Passing isOwner true means ContributorItem adds the owner badge and hides the remove button,
    // whatever enableContributorActions and isBlocked give. isFirst true rounds the row's top
    // corners.
    ContributorItem(
        name = name ?: "",
        subtitle = collectedBy,
        imageUrl = imageUrl,
        showRemoveIcon = enableContributorActions && !isBlocked,
        isFirst = true,
        isLast = showChildren,
        isOwner = true,
        onClick = onClick,
        onRemove = onRemoveContributor
    )
}

/** The owner's buttons: edit the magazine's details, delete the magazine. */
@Composable
internal fun showOwnerActions(
    onOpenContributorSettings: () -> Unit,
    onRemoveContributor: () -> Unit
) {
    // The first callback is wired to the edit-details button and the second to the delete button.
    OwnerActions(onEditMagazineClicked = onOpenContributorSettings, onDeleteMagazineClicked = onRemoveContributor)
}
