/*
 * Builds the Compose pieces of a status item: a top bar with the commentary text, avatar, name and
 * magazine line; an action bar set between 12dp gaps; and an author bar whose overflow menu leads
 * to flag, block and hide confirmations. Each public composable forwards its arguments unchanged
 * to a private wrapper that does the layout. The overflow menu keeps four remembered
 * MutableState<Boolean> flags, one for the menu and one for each dialog. The small private
 * functions at the end are the only code that reads or writes them. Menu items close the menu
 * before opening a dialog or running their action, and each dialog's confirm button hands the
 * Commentary to the caller's callback.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import avatar.Avatar
import button.IconButtons
import clipboard.ClipboardUtil
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import content.MentionText
import content.SectionLinks
import dialog.FLAlertDialog
import flipboard.core.R
import flipboard.gui.section.ActionBarAction
import flipboard.gui.section.ActionBarData
import flipboard.gui.section.SectionActionBar
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import richtext.RichText
import styled.HighlightedText
import app.typography.AppTheme

/**
 * Lays out a full-width column on the note_surface_secondary background, with 16dp side padding
 * and 16dp spacers at top and bottom. Inside it come the optional rich text, then a row with a
 * 40dp avatar and a column holding the author name and, when the magazine link has a title, the
 * added-to-magazine line. In this bar onProfileClick goes only to RichText.show, and the avatar
 * gets no click handler.
 */
@Composable
private fun renderTopBarWrapper(
    commentary: Commentary,
    magazineLink: ValidSectionLink,
    onProfileClick: () -> Unit,
    onCommentLinkClick: (Mention) -> Unit,
    onToggleSortOrder: () -> Unit,
    onMagazineClick: () -> Unit,
) {
        // The bare Modifier is the starting point for each child's chain, so a chain built for one
        // child never carries into another.
        val modifier = Modifier
        val background = modifier.fillMaxWidth().background(
            colorResource(R.color.note_surface_secondary)
        )
        // This one 16f value sets the horizontal padding and both the top and bottom spacers, so
        // changing it changes all three.
        val padding = 16f
        val columnModifier = background.padding(horizontal = padding.dp)
        val arrangement = Arrangement
        val verticalArrangement = arrangement.Top
        val alignment = Alignment
        Column(columnModifier, verticalArrangement, alignment.Start) {
        Spacer(modifier.height(padding.dp))
        val text: CharSequence = commentary.text ?: ""
        // For null or empty text, neither the rich text nor its 12dp spacer below is emitted.
        if (text.length > 0) {
            // The MentionText is computed from the commentary and then reused. It is keyed on
            // commentary, so a later commentary with different text rebuilds it here.
            val mentionText = remember(commentary) {
                MentionText.fromCommentary(commentary)
            }
            val textModifier = modifier.fillMaxWidth()
            val textColor = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
            // Gets the remembered MentionText, onCommentLinkClick for mention taps and
            // onProfileClick as its last argument, with body typography in text_primary_reverse.
            RichText.show(
                textModifier,
                mentionText,
                onCommentLinkClick,
                AppTheme.Typography.body(),
                textColor,
                null,
                4,
                0,
                0L,
                true,
                false,
                null,
                onProfileClick,
            )
            Spacer(modifier.height(12f.dp))
        }
        val rowModifier = modifier.fillMaxWidth()
        // SpaceBetween with Top alignment puts the avatar at the start and the name column after
        // the 12dp spacer, with both aligned to the top of the row.
        Row(rowModifier, arrangement.SpaceBetween, alignment.Top) {
        // A missing display name reaches the avatar as an empty string, and a null image or a null
        // URL passes a null URL.
        val avatarName = commentary.authorDisplayName ?: ""
        val image = commentary.authorImage
        val imageUrl = image?.url
        // No click handler is passed here, unlike the avatar in the author bar.
        Avatar.show(
            40f.dp,
            avatarName,
            imageUrl,
            null,
            colorResource(R.color.gray_lightest),
            0.0f,
            false,
        )
        Spacer(modifier.width(12f.dp))
        val nameColumnModifier = modifier.fillMaxWidth()
        // fillMaxWidth lets the name and the magazine line take the rest of the row after the
        // avatar and the spacer.
        Column(nameColumnModifier, arrangement.Top, alignment.Start) {
        // The remembered click lambda is rebuilt when onToggleSortOrder changes, so it never keeps
        // calling a stale callback.
        val onNameClick = remember(onToggleSortOrder) {
            {
                    onToggleSortOrder.invoke()
            }
        }
        // Tapping the author name runs onToggleSortOrder, not onProfileClick.
        val nameModifier = modifier.clickable(onClick = onNameClick)
        val name = commentary.authorDisplayName ?: ""
        val nameColor = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
        val typography = AppTheme.Typography
        Text(
            name,
            nameModifier,
            nameColor,
            maxLines = 1,
            style = typography.title(),
        )
        val magazineTitle = magazineLink.title
        // With no magazine title the column shows only the name.
        if (magazineTitle != null) {
            // The format string decides where the title sits inside the label, so its start is
            // looked up below rather than assumed.
            val label = stringResource(R.string.added_to_magazine_format, magazineTitle)
            // titleStart is where indexOf finds magazineTitle inside the formatted label. The
            // highlight span runs from titleStart to titleStart plus the title length; for
            // example, a title of 6 characters found at 10 spans 10 to 16.
            val titleStart = label.indexOf(magazineTitle)
            // Highlight the magazine title inside the formatted label.
            val spans = listOf(
                AnnotatedString.Range(
                    SpanStyle(
                        colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
                    ),
                    titleStart,
                    magazineTitle.length + titleStart
                )
            )
            // The label is drawn in text_secondary_reverse below, and the span recolours just the
            // title to text_primary_reverse.
            val annotatedLabel = AnnotatedString(label, spans)
            // The remembered click is replaced when onMagazineClick changes.
            val onMagazineTextClick = remember(onMagazineClick) {
                {
                        onMagazineClick.invoke()
                }
            }
            // A tap anywhere on the label, not just on the highlighted title, runs
            // onMagazineClick.
            Text(
                annotatedLabel,
                modifier.clickable(onClick = onMagazineTextClick),
                colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                maxLines = 1,
                style = typography.title(),
            )
        }
        }
        }
        // The bottom spacer closes the column with the same 16dp gap as the top.
        Spacer(modifier.height(padding.dp))
        }
}

/**
 * Public entry that only forwards to renderTopBarWrapper.
 */
@Composable
fun showTopBar(
    commentary: Commentary,
    magazineLink: ValidSectionLink,
    onProfileClick: () -> Unit,
    onCommentLinkClick: (Mention) -> Unit,
    onToggleSortOrder: () -> Unit,
    onMagazineClick: () -> Unit,
) {
    renderTopBarWrapper(
        commentary,
        magazineLink,
        onProfileClick,
        onCommentLinkClick,
        onToggleSortOrder,
        onMagazineClick,
    )
}

/**
 * Wraps SectionActionBar.render between two 12dp spacers. The false and true flags pass through
 * unchanged, and onAction is handed straight to the bar, typed to take an ActionBarAction and two
 * Boolean values.
 */
@Composable
private fun actionBarSectionWrapper(
    actionBarData: ActionBarData,
    onAction: (ActionBarAction, Boolean, Boolean) -> Unit,
) {
        val modifier = Modifier
        val spacing = 12f
        Spacer(modifier.height(spacing.dp))
        SectionActionBar.render(
            actionBarData,
            false,
            true,
            onAction,
        )
        Spacer(modifier.height(spacing.dp))
}

/**
 * Public entry with the same parameters as actionBarSectionWrapper, to which it forwards both.
 */
@Composable
fun actionBarSection(
    actionBarData: ActionBarData,
    onAction: (ActionBarAction, Boolean, Boolean) -> Unit,
) {
    actionBarSectionWrapper(actionBarData, onAction)
}

/**
 * Renders the row of avatar, author name, subtitle or magazine line, and an overflow menu.
 */
@Composable
private fun authorBarWrapper(
    commentary: Commentary?,
    date: String?,
    avatarUrl: String?,
    authorName: String,
    subtitle: String,
    isReply: Boolean,
    onProfileClick: (ValidSectionLink) -> Unit,
    onCommentLinkClick: (Commentary) -> Unit,
    onToggleSortOrder: (Commentary) -> Unit,
    onMenuItemSelected: (Commentary) -> Unit,
    onExtraItemClick: (() -> Unit)?,
) {
        val modifier = Modifier
        // The row pads 20dp horizontally and 4dp vertically and centres its children vertically,
        // so the 32dp avatar, the text column and the menu icon share one axis.
        val rowModifier = modifier.padding(horizontal = 20f.dp, vertical = 4f.dp)
        val alignment = Alignment
        val verticalAlignment = alignment.CenterVertically
        val arrangement = Arrangement
        Row(rowModifier, arrangement.Start, verticalAlignment) {
        val avatarSize = 32f.dp
        val avatarBackground = colorResource(R.color.gray_lightest)
        // commentary is a key, so a different Commentary instance rebuilds the click lambdas even
        // when the callbacks are the same. onProfileClick is reused by the avatar, name and
        // magazine link clicks.
        val onAvatarClick = remember(commentary, onProfileClick) {
            {
                    triggerAuthorLinkSelected(commentary, onProfileClick)
            }
        }
        // The avatar uses the authorName and avatarUrl arguments rather than fields of commentary,
        // at 32dp on gray_lightest.
        Avatar.show(
            avatarSize,
            authorName,
            avatarUrl,
            null,
            avatarBackground,
            0.0f,
            false,
            onAvatarClick,
        )
        Spacer(modifier.width(12f.dp))
        // weight(1f) gives the text column all the width left after the avatar, the spacer and the
        // menu box, which pushes the menu to the end of the row.
        val columnModifier = modifier.weight(1.0f)
        Column(columnModifier, arrangement.Top, alignment.Start) {
        val nameText = AnnotatedString(authorName)
        val typography = AppTheme.Typography
        val nameStyle = typography.caption().copy(
            color = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
        )
        // ClickableText reports the offset of the tapped character. The lambda ignores it, so any
        // tap on the name runs the same author lookup as the avatar.
        val onNameClick = remember(commentary, onProfileClick) {
            { _: Int ->
                    triggerAuthorLinkSelected(commentary, onProfileClick)
            }
        }
        ClickableText(nameText, style = nameStyle, maxLines = 1, onClick = onNameClick)
        // The magazine link is looked for only when there is a commentary with section links;
        // otherwise link stays null and the subtitle is shown.
        val links = commentary?.sectionLinks
        val link = if (links != null) SectionLinks.findMagazine(links) else null
        val magazineTitle = link?.title
        // The magazine line replaces the subtitle only for a reply that has a magazine link with a
        // title. For example, a top-level comment with a titled magazine link still shows its
        // subtitle.
        if (isReply && link != null && magazineTitle != null) {
            // Keyed on link as well as onProfileClick, so a different magazine link gets a fresh
            // click lambda.
            val onLinkClick = remember(onProfileClick, link) {
                {
                        invokeLinkCallback(onProfileClick, link)
                }
            }
            val linkModifier = modifier.clickable(onClick = onLinkClick)
            // HighlightedText.format gets the highlight colour, the format string and the title,
            // and the rest of the line is coloured text_secondary_reverse.
            Text(
                HighlightedText.format(
                    com.flipboard.ui.core.R.color.text_primary_reverse,
                    R.string.added_to_magazine_format,
                    magazineTitle,
                ),
                linkModifier,
                colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                maxLines = 1,
                style = typography.caption(),
            )
        } else {
            Text(
                subtitle,
                color = colorResource(com.flipboard.ui.core.R.color.text_secondary_reverse),
                maxLines = 1,
                style = typography.caption(),
            )
        }
        }
        // Without a commentary there is nothing for the menu to act on, so the overflow menu is
        // left out.
        if (commentary != null) {
            // The menu's flag, block and hide actions are wired from onCommentLinkClick,
            // onToggleSortOrder and onMenuItemSelected in that order, and date lands in the
            // currentUserId slot.
            commentDropDownMenuWrapper(
                commentary,
                date,
                onCommentLinkClick,
                onToggleSortOrder,
                onMenuItemSelected,
                onExtraItemClick,
            )
        }
        }
}

/**
 * Overflow menu for one comment: copy, flag, block and hide items, an optional extra item, and
 * three confirmation dialogs.
 */
@Composable
private fun commentDropDownMenuWrapper(
    commentary: Commentary,
    currentUserId: String?,
    onFlag: (Commentary) -> Unit,
    onBlock: (Commentary) -> Unit,
    onHide: (Commentary) -> Unit,
    // A null onExtraItemClick hides the extra menu item.
    onExtraItemClick: (() -> Unit)? = null,
) {
        val extraItemClick = onExtraItemClick
        // The Context is read from the composition so the copy item can pass it to ClipboardUtil.
        val context: Context = LocalContext.current
        // Remembered state for the overflow menu and its three confirmation dialogs.
        val menuOpen = remember {
            // Every flag starts false. Because none of the four remember calls has keys, the flags
            // survive recomposition and are not reset when a different commentary is passed in at
            // the same place.
            mutableStateOf(false)
        }
        val flagDialogOpen = remember {
            mutableStateOf(false)
        }
        val blockDialogOpen = remember {
            mutableStateOf(false)
        }
        val hideDialogOpen = remember {
            mutableStateOf(false)
        }
        // Kotlin == is null-safe, so a comment with no userId also counts as the user's own
        // when currentUserId is null, and the flag, block and hide items are then hidden.
        val isOwnComment = commentary.userId == currentUserId
        val modifier = Modifier
        // The Box holds the icon and anchors the DropdownMenu to it.
        Box(modifier) {
        val menuIcon = Icons.Default.MoreVert
        val iconSize = 24f.dp
        val transparent = Color.Transparent
        val iconTint = colorResource(com.flipboard.ui.core.R.color.text_primary_reverse)
        // A remember without keys is enough because menuOpen is the same remembered state on every
        // recomposition.
        val onIconClick = remember {
            {
                    toggleMenuOpenInternal(menuOpen)
            }
        }
        // The 24dp MoreVert icon sits on a transparent background, tinted text_primary_reverse,
        // and each tap flips the menu between open and closed.
        IconButtons.show(menuIcon, onIconClick, null, transparent, iconSize, 0.0f, 0.0f, false, null, iconTint)
        // Reading the state during composition makes this composable recompose whenever a handler
        // writes menuOpen, and that is how the menu opens and closes.
        val expanded = readMenuOpen(menuOpen)
        // DropdownMenu calls this on a tap outside or a back press. It only closes the menu and
        // leaves every dialog flag unchanged.
        val onDismissMenu = remember {
            {
                    closeMenu(menuOpen)
            }
        }
        val extraClick = extraItemClick
        DropdownMenu(
            expanded,
            onDismissMenu,
            content = {
                    val text = commentary.text
                    if (text != null) {
                        // Keyed on context and text, so the copy action always copies the current
                        // text. A comment with null text shows no copy item.
                        val onCopy = remember(context, text) {
                            {
                                    copyToClipboard(context, text, menuOpen)
                            }
                        }
                        DropdownMenuItem(onCopy, content = StatusItemComposables.copyButtonLambda)
                    }
                    if (!isOwnComment) {
                        // Flag, block and hide each close the menu and raise their own dialog flag
                        // in one click, and only the chosen dialog's flag is set.
                        val onFlagItem = remember {
                            {
                                    openFlagDialog(menuOpen, flagDialogOpen)
                            }
                        }
                        DropdownMenuItem(onFlagItem, content = StatusItemComposables.flagInappropriateLambda)
                        val onBlockItem = remember {
                            {
                                    openBlockDialog(menuOpen, blockDialogOpen)
                            }
                        }
                        DropdownMenuItem(onBlockItem, content = StatusItemComposables.blockUserConfirmLambda)
                        val onHideItem = remember {
                            {
                                    openHideDialog(menuOpen, hideDialogOpen)
                            }
                        }
                        DropdownMenuItem(onHideItem, content = StatusItemComposables.hideConfirmLambda)
                    }
                    if (extraClick != null) {
                        // Keyed on extraClick, so a new caller action replaces the old one.
                        val onExtraItem = remember(extraClick) {
                            {
                                    invokeAndClose(extraClick, menuOpen)
                            }
                        }
                        DropdownMenuItem(onExtraItem, content = StatusItemComposables.moreButtonLambda)
                    }
            },
        )
        }
        // Each dialog is composed outside the Box only while its flag is true. Setting the flag
        // shows the dialog, and clearing it removes the dialog.
        if (readFlagState(flagDialogOpen)) {
            val confirmText = stringResource(R.string.flag_inappropriate)
            val cancelText = stringResource(R.string.cancel_button)
            // Dismiss clears only the flag dialog's state.
            val onDismissFlag = remember {
                {
                        dismissFlagDialog(flagDialogOpen)
                }
            }
            // The confirm action is rebuilt when onFlag or commentary changes.
            val onConfirmFlag = remember(onFlag, commentary) {
                {
                        invokeFlagCallback(onFlag, commentary)
                }
            }
            // The title and message come from shared content lambdas, and confirm passes the
            // commentary to onFlag.
            FLAlertDialog(
                onDismissFlag,
                confirmText,
                onConfirmFlag,
                dismissButtonText = cancelText,
                titleContent = StatusItemComposables.areYouSureLambda,
                textContent = StatusItemComposables.reportAuthorAlertLambda,
            )
        }
        if (readBlockState(blockDialogOpen)) {
            val confirmText = stringResource(R.string.block_user_confirm_button)
            val cancelText = stringResource(R.string.cancel_button)
            val onDismissBlock = remember {
                {
                        dismissBlockDialog(blockDialogOpen)
                }
            }
            // Same as for flag, keyed on onBlock.
            val onConfirmBlock = remember(onBlock, commentary) {
                {
                        invokeBlockCallback(onBlock, commentary)
                }
            }
            // The title is built here because it formats the author's display name into
            // block_user_alert_title, using an empty string when the name is null.
            FLAlertDialog(
                onDismissBlock,
                confirmText,
                onConfirmBlock,
                dismissButtonText = cancelText,
                titleContent = {
                        val titleFormat = R.string.block_user_alert_title
                        val authorName = commentary.authorDisplayName
                        Text(
                            stringResource(titleFormat, authorName ?: "")
                        )
                },
                textContent = StatusItemComposables.blockUserAlertLambda,
            )
        }
        if (readHideState(hideDialogOpen)) {
            val confirmText = stringResource(R.string.hide_confirm_button)
            val cancelText = stringResource(R.string.cancel_button)
            val onDismissHide = remember {
                {
                        dismissHideDialog(hideDialogOpen)
                }
            }
            // Keyed on onHide.
            val onConfirmHide = remember(onHide, commentary) {
                {
                        invokeHideCallback(onHide, commentary)
                }
            }
            // In this dialog the message, not the title, carries the author name, formatted into
            // confirm_mute_user_optional_msg_format with an empty string for a null name.
            FLAlertDialog(
                onDismissHide,
                confirmText,
                onConfirmHide,
                dismissButtonText = cancelText,
                titleContent = StatusItemComposables.showLessMuteUserLambda,
                textContent = {
                        val messageFormat = R.string.confirm_mute_user_optional_msg_format
                        val authorName = commentary.authorDisplayName
                        Text(
                            stringResource(messageFormat, authorName ?: "")
                        )
                },
            )
        }
}

/**
 * Finds the first section link marked isAuthor and passes it to onProfileClick. Nothing happens
 * for a null commentary, for null sectionLinks, or for links with no author entry. For links
 * ordered magazine, author, author, only the first author link is passed.
 */
private fun triggerAuthorLinkSelected(commentary: Commentary?, onProfileClick: (ValidSectionLink) -> Unit) {
    if (commentary != null) {
        val links = commentary.sectionLinks
        if (links != null) {
            val authorLink = links.firstOrNull { it.isAuthor }
            if (authorLink != null) {
                onProfileClick.invoke(authorLink)
            }
            return
        }
    }
}

/**
 * Closes the menu first and then copies the text through ClipboardUtil with the given context.
 */
private fun copyToClipboard(context: Context, text: String, menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    ClipboardUtil.copy(context, text)
}

/**
 * Flips the current value, so a tap on the icon opens a closed menu and closes an open one.
 */
private fun toggleMenuOpenInternal(menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, !readMenuOpen(menuOpen))
}

/**
 * Public entry forwarding to authorBarWrapper.
 */
@Composable
fun authorBar(
    commentary: Commentary?,
    date: String?,
    avatarUrl: String?,
    authorName: String,
    subtitle: String,
    isReply: Boolean,
    onProfileClick: (ValidSectionLink) -> Unit,
    onCommentLinkClick: (Commentary) -> Unit,
    onToggleSortOrder: (Commentary) -> Unit,
    onMenuItemSelected: (Commentary) -> Unit,
    onExtraItemClick: (() -> Unit)?,
) {
    authorBarWrapper(
        commentary,
        date,
        avatarUrl,
        authorName,
        subtitle,
        isReply,
        onProfileClick,
        onCommentLinkClick,
        onToggleSortOrder,
        onMenuItemSelected,
        onExtraItemClick,
    )
}

/**
 * Setting false collapses the DropdownMenu on the next recomposition.
 */
private fun closeMenu(menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
}

/**
 * Both writes happen in the same click, so the next recomposition collapses the menu and shows the
 * flag dialog together.
 */
private fun openFlagDialog(menuOpen: MutableState<Boolean>, flagDialogOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeFlagState(flagDialogOpen, true)
}

/**
 * Same two-step switch as openFlagDialog, here from the menu to the block dialog.
 */
private fun openBlockDialog(menuOpen: MutableState<Boolean>, blockDialogOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeBlockState(blockDialogOpen, true)
}

/**
 * Same two-step switch, here from the menu to the hide dialog.
 */
private fun openHideDialog(menuOpen: MutableState<Boolean>, hideDialogOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    writeHideState(hideDialogOpen, true)
}

/**
 * Clears only the flag dialog's state. The menu flag is already false from openFlagDialog.
 */
private fun dismissFlagDialog(flagDialogOpen: MutableState<Boolean>) {
    writeFlagState(flagDialogOpen, false)
}

/**
 * Passes the commentary shown in this menu to the caller's flag callback.
 */
private fun invokeFlagCallback(onFlag: (Commentary) -> Unit, commentary: Commentary) {
    onFlag.invoke(commentary)
}

private fun dismissBlockDialog(blockDialogOpen: MutableState<Boolean>) {
    writeBlockState(blockDialogOpen, false)
}

/**
 * Passes the commentary to the caller's block callback.
 */
private fun invokeBlockCallback(onBlock: (Commentary) -> Unit, commentary: Commentary) {
    onBlock.invoke(commentary)
}

private fun dismissHideDialog(hideDialogOpen: MutableState<Boolean>) {
    writeHideState(hideDialogOpen, false)
}

/**
 * Passes the commentary to the caller's hide callback.
 */
private fun invokeHideCallback(onHide: (Commentary) -> Unit, commentary: Commentary) {
    onHide.invoke(commentary)
}

/**
 * The menu is marked closed before the action runs, so it is already closed even if the action
 * throws.
 */
private fun invokeAndClose(action: () -> Unit, menuOpen: MutableState<Boolean>) {
    writeMenuOpen(menuOpen, false)
    action.invoke()
}

/**
 * Passes the magazine link from the author bar's added-to-magazine line to the profile callback.
 */
private fun invokeLinkCallback(callback: (ValidSectionLink) -> Unit, link: ValidSectionLink) {
    callback.invoke(link)
}

/**
 * Reading .value inside a composable subscribes it to changes, which ties the menu's expanded
 * state to this flag.
 */
private fun readMenuOpen(menuOpen: MutableState<Boolean>): Boolean {
    return menuOpen.value
}

/**
 * Every open and close of the menu goes through here, and the write makes the readers of menuOpen
 * recompose.
 */
private fun writeMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) {
    menuOpen.value = value
}

/**
 * Read during composition to decide whether the flag dialog is composed.
 */
private fun readFlagState(flagDialogOpen: MutableState<Boolean>): Boolean {
    return flagDialogOpen.value
}

/**
 * Only openFlagDialog sets this flag, and only dismissFlagDialog clears it.
 */
private fun writeFlagState(flagDialogOpen: MutableState<Boolean>, value: Boolean) {
    flagDialogOpen.value = value
}

/**
 * Read during composition to decide whether the block dialog is composed.
 */
private fun readBlockState(blockDialogOpen: MutableState<Boolean>): Boolean {
    return blockDialogOpen.value
}

/**
 * Only openBlockDialog sets this flag, and only dismissBlockDialog clears it.
 */
private fun writeBlockState(blockDialogOpen: MutableState<Boolean>, value: Boolean) {
    blockDialogOpen.value = value
}

/**
 * Read during composition to decide whether the hide dialog is composed.
 */
private fun readHideState(hideDialogOpen: MutableState<Boolean>): Boolean {
    return hideDialogOpen.value
}

/**
 * Only openHideDialog sets this flag, and only dismissHideDialog clears it.
 */
private fun writeHideState(hideDialogOpen: MutableState<Boolean>, value: Boolean) {
    hideDialogOpen.value = value
}
