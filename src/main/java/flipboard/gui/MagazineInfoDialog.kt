/*
 * Shows a magazine's info screen as Compose content inside a fragment, with a top bar, a header, a
 * description, owner actions, a notification section and a contributor list, all read from
 * MagazineInfoViewModel state. The fragment passes its Section to the view model in onCreate, and
 * the composable content collects the view model's flows so it recomposes whenever they change.
 * Follow, unfollow, remove-contributor and leave actions are forwarded to the view model. An
 * activity-result launcher triggers a magazine refresh when a launched screen returns RESULT_OK.
 * Two confirmation dialogs follow the list and appear only while view model flags allow them.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.createViewModelLazy
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.ui.core.R
import dialog.FLAlertDialog
import features.NotificationFeature
import flipboard.service.Section

/**
 * The Section comes in through the constructor and is kept for the fragment's lifetime; it is
 * given to the view model in onCreate and passed again to the follow, unfollow, remove and leave
 * calls.
 */
class MagazineInfoDialog(internal val section: Section) : InjectableFragment() {

    // The view model is scoped to this fragment's own store
    internal val viewModel: MagazineInfoViewModel by lazy(
        LazyThreadSafetyMode.NONE,
        ViewModelStoreProvider(FragmentProvider(this))
    ).let { owner ->
        createViewModelLazy(
            MagazineInfoViewModel::class,
            ViewModelStoreOwnerProvider(owner),
            CreationExtrasProvider(null, owner),
            ViewModelFactoryProvider(this, owner)
        )
    }

    companion object {
        fun create(section: Section): MagazineInfoDialog = MagazineInfoDialog(section)

        /**
         * Delegates to create, so both factory functions build the dialog the same way.
         */
        fun newInstance(section: Section): MagazineInfoDialog = create(section)
    }

    /**
     * Registered in a property initializer, which runs during construction; AndroidX requires
     * registration before the fragment is started. Only RESULT_OK triggers a refresh, so a
     * cancelled result leaves the shown data unchanged.
     */
    internal val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            viewModel.refreshMagazine()
        }
    }

    /**
     * Returns the same lambda instance on every call instead of building a new one.
     */
    override fun getContent(): @Composable () -> Unit = dialogContent

    private val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxSize()
                .background(colorResource(id = R.color.surface_secondary)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each collectAsState call subscribes to a view model flow and recomposes this block
            // when it emits; notificationsEnabled at the end is passed along as is, without being
            // collected.
            val title = viewModel.title.collectAsState().value
            val imageUrl = viewModel.imageUrl.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val commentaries = viewModel.commentaries.collectAsState().value
            val followAction = viewModel.followAction.collectAsState().value
            val inviteAction = viewModel.inviteAction.collectAsState().value
            val author = viewModel.author.collectAsState().value
            val isAuthor = viewModel.isAuthor.collectAsState().value
            val currentUserCommentary = viewModel.currentUserCommentary.collectAsState().value
            val notificationState = viewModel.notificationsEnabled

            // Kept across recompositions of this content; false means the contributor list is cut
            // short, and the header callback at the contributor item changes it.
            var showAll by remember { mutableStateOf(false) }

            val onBack: () -> Unit = { dialog?.onBackPressed() }

            // Only Follow and Unfollow do anything; any other value, such as Owner, makes the top
            // bar action a no-op.
            val onAction: () -> Unit = {
                when (followAction) {
                    MagazineInfoViewModel.FollowAction.Follow -> viewModel.followMagazine(section)
                    MagazineInfoViewModel.FollowAction.Unfollow -> viewModel.unfollowMagazine(section)
                    else -> {}
                }
            }

            showTopBar(
                followAction = followAction,
                onBack = onBack,
                onAction = onAction
            )

            showInfoHeader(
                title = title,
                author = author,
                isAuthor = isAuthor,
                commentaries = commentaries,
                currentUserCommentary = currentUserCommentary,
                imageUrl = imageUrl
            )

            // weight(1f) gives this column whatever height the top bar and header leave, so the
            // LazyColumn scrolls inside that space.
            Column(
                modifier = Modifier.background(colorResource(id = R.color.surface_secondary))
                    .fillMaxWidth()
                    .weight(1f)
            ) {

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // An empty description adds no item at all, which avoids an empty padded row.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            showInfoDescription(description = description)
                        }
                    }

                    // Owner actions appear only when the follow state is Owner, so followers and
                    // non-followers never see them.
                    if (followAction == MagazineInfoViewModel.FollowAction.Owner) {
                        item(key = "ownerActions", content = DialogContentItem(this@MagazineInfoDialog))
                    }

                    // The notification row depends on the feature flag, checked on every
                    // recomposition.
                    if (NotificationFeature.isEnabled()) {
                        item(key = "notificationSection") {
                            showNotificationSection(notificationState)
                        }
                    }

                    item(key = "contributorHeader") {
                        showInfoContributorHeader(followAction, inviteAction, commentaries, this@MagazineInfoDialog, showAll) { showAll = it }
                    }

                    // A null author adds no owner row, and the contributor rows below still
                    // render.
                    if (author != null) {
                        item(key = "ownerItem", content = AuthorHeaderItem(author, commentaries, this@MagazineInfoDialog))
                    }

                    // Rows are keyed by author ID, falling back to the row index when it is
                    // null.
                    val itemKey: (Int, Commentary) -> Any = { index, item -> item.userId ?: index }

                    // One slot is created for every commentary, even when truncation later leaves
                    // a slot empty.
                    items(
                        commentaries.size,
                        IndexedItemAccessor(itemKey, commentaries),
                        ListItemKeyFunction(commentaries)
                    ) { index ->
                        val commentary = commentaries[index]

                        // The cap is 3 rows, or 4 when shouldDropFirst returns true. For example,
                        // with showAll false and shouldDropFirst true, indices 0 to 3 render and
                        // index 4 onward emit nothing.
                        val shouldShow = {
                            (showAll || index < (if (viewModel.shouldDropFirst(commentaries, author)) 4 else 3))
                        }
                        // True only at index 2, whatever the cap or the value of showAll.
                        val isLastVisible = { index == 2 }

                        if (shouldShow()) {
                            // An empty authorDescription is replaced with the profile_contributor
                            // string, while a null one stays null because the safe call skips
                            // ifEmpty. The copy leaves the list entry itself unchanged.
                            showInfoContributorItem(
                                commentary.copy(
                                    authorDescription = commentary.authorDescription?.ifEmpty { resources.getString(flipboard.core.R.string.profile_contributor) }
                                ),
                                isLastVisible(),
                                viewModel.isCurrentUserOwner(author),
                                this@MagazineInfoDialog
                            )
                        }
                    }

                    // Adds 38dp of space after the last row so it is not flush with the bottom
                    // edge.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(38.dp))
                    }

                }

            }

            // Both dialogs are composed on every pass and show only while their view model flags
            // are true. A null displayTitle falls back to an empty name.
            displayConfirmRemoveContributorDialog()
            displayConfirmLeaveMagazineDialog(section.displayTitle ?: "")
        }
    }

    @Composable
    internal fun displayConfirmRemoveContributorDialog() {
        // Dismiss clears the visibility flag, and confirm removes whatever selectedContributor
        // currently holds, which can be null. Cancel only clears the selection and does not call
        // showRemoveContributorDialog.
        AnimatedVisibility(
            visible = viewModel.isRemoveContributorDialogVisible
        ) {
            val onDismiss = {
                viewModel.showRemoveContributorDialog(false)
            }

            val confirmText = stringResource(id = flipboard.core.R.string.remove_button)

            val onConfirm = {
                viewModel.removeContributor(section, viewModel.selectedContributor.value)
            }

            val cancelText = stringResource(id = flipboard.core.R.string.cancel_button)

            val onCancel = {
                viewModel.selectedContributor.value = null
            }

            FLAlertDialog(
                onDismissRequest = onDismiss,
                confirmButtonText = confirmText,
                onConfirmClick = onConfirm,
                dismissButtonText = cancelText,
                onDismissButtonClick = onCancel,
                titleContent = { Text(text = stringResource(id = flipboard.core.R.string.remove_button)) },
                textContent = RemoveContributorMessage(this@MagazineInfoDialog)
            )
        }
    }

    @Composable
    internal fun displayConfirmLeaveMagazineDialog(name: String) {
        // Visibility follows canFollow rather than a dedicated flag, and no handler is passed for
        // the cancel button, so only dismissal calls showLeaveMagazineDialog(false).
        AnimatedVisibility(
            visible = viewModel.canFollow
        ) {
            val onDismiss = {
                viewModel.showLeaveMagazineDialog(false)
            }

            val confirmText = stringResource(id = flipboard.core.R.string.community_group_confirm_leave)

            val onConfirm = {
                viewModel.leaveMagazine(section)
            }

            val cancelText = stringResource(id = flipboard.core.R.string.cancel_button)

            FLAlertDialog(
                onDismissRequest = onDismiss,
                confirmButtonText = confirmText,
                onConfirmClick = onConfirm,
                dismissButtonText = cancelText,
                titleContent = { Text(text = stringResource(id = flipboard.core.R.string.community_group_confirm_leave)) },
                textContent = LeaveMagazineMessage(name)
            )
        }
    }

    /**
     * Does nothing when the fragment has no context, for example after it is detached, or when the
     * link is null. Otherwise it hands off to the view model with "magazine_view" as the source
     * label.
     */
    internal fun openSectionLink(validSectionLink: ValidSectionLink?) {
        val context = context
        if (context != null && validSectionLink != null) {
            viewModel.sectionLinkOpener(context, validSectionLink, "magazine_view")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Accessing viewModel here creates it through the lazy delegate after super.onCreate, and
        // gives it the section before any content collects its flows.
        viewModel.setSection(section)
    }

}
