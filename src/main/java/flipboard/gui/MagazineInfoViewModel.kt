/*
 * Holds the magazine info dialog's state as read-only StateFlows and Compose states, filled from a
 * Section. setSection must come first: it stores the section that refreshMagazine and
 * setNotificationsEnabled rely on, fills every flow through readSection, and starts the
 * notification lookup. Follow, leave and contributor removal call the user or section object, then
 * update the flows either at once or from the server callback. Notification changes go through
 * dataSource in viewModelScope and only move the switch once the call succeeds.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import ads.reporting.deleteSectionDialog
import app.magazine.CreateMagazinePresenter
import app.magazine.DataSource
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import feedback.FeedbackManager
import flipboard.activities.FlipboardActivity
import flipboard.model.Author
import flipboard.model.toValidImage
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import invites.SectionInviteStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State and actions of the magazine info dialog: the magazine's title, cover, description, owner
 * and contributors, what the user may do with it (follow, leave, invite, edit, delete), and
 * whether they get notified of its updates.
 */
class MagazineInfoViewModel(
    private val feedbackManager: FeedbackManager,
    private val dataSource: DataSource,
    /** Opens a section link (a profile, a magazine) from a screen, with a nav-from tag. */
    val sectionLinkOpener: (Context, ValidSectionLink, String) -> Unit,
) : ViewModel() {

    /** The button next to the title. */
    enum class FollowAction { None, Follow, Unfollow, Owner }

    /** The button above the contributor list. */
    enum class InviteAction { None, InviteOthers, Leave, Verify }

    /**
     * Null until setSection; while it is null, refreshMagazine and setNotificationsEnabled do
     * nothing.
     */
    private var section: Section? = null

    private val titleState = MutableStateFlow("")
    val title: StateFlow<String> = titleState.asStateFlow()

    private val imageUrlState = MutableStateFlow<String?>(null)
    val imageUrl: StateFlow<String?> = imageUrlState.asStateFlow()

    private val descriptionState = MutableStateFlow("")
    val description: StateFlow<String> = descriptionState.asStateFlow()

    private val commentariesState = MutableStateFlow<List<Commentary>>(emptyList())

    /** The magazine's contributors, one commentary each. */
    val commentaries: StateFlow<List<Commentary>> = commentariesState.asStateFlow()

    private val followActionState = MutableStateFlow(FollowAction.None)
    val followAction: StateFlow<FollowAction> = followActionState.asStateFlow()

    private val inviteActionState = MutableStateFlow(InviteAction.None)
    val inviteAction: StateFlow<InviteAction> = inviteActionState.asStateFlow()

    private val authorState = MutableStateFlow<Author?>(null)

    /** The magazine's owner. */
    val author: StateFlow<Author?> = authorState.asStateFlow()

    private val isAuthorState = MutableStateFlow(false)

    /** Whether the user owns the magazine. */
    val isAuthor: StateFlow<Boolean> = isAuthorState.asStateFlow()

    private val currentUserCommentaryState = MutableStateFlow<Commentary?>(null)

    /** The user's own contributor entry, when they contribute to the magazine. */
    val currentUserCommentary: StateFlow<Commentary?> = currentUserCommentaryState.asStateFlow()

    /**
     * Backing Compose state for notificationsEnabled; it is written only from the coroutines in
     * loadNotificationState and setNotificationsEnabled.
     */
    private val notificationsState = mutableStateOf(false)

    /**
     * Whether the user is notified when the magazine gets new items. Setting it asks the server
     * for the change; the value follows once the server accepted it.
     */
    val notificationsEnabled: MutableState<Boolean> = object : MutableState<Boolean> {
        // Reads come from notificationsState, so Compose tracks them. Writes never store the
        // value: they start setNotificationsEnabled, whose coroutine updates notificationsState
        // only when the server accepts.
        override var value: Boolean
            get() = notificationsState.value
            set(enabled) {
                setNotificationsEnabled(enabled)
            }

        override fun component1(): Boolean = value

        // The destructured setter goes through value, so it also waits for the server.
        override fun component2(): (Boolean) -> Unit = { value = it }
    }

    /** The contributor picked for removal, shown in the confirmation. */
    val selectedContributor: MutableState<Commentary?> = mutableStateOf(null)

    /** Same as [selectedContributor]. */
    val selectedCommentary: MutableState<Commentary?>
        get() = selectedContributor

    /**
     * Whether the remove-contributor confirmation is shown; removeContributor hides it before
     * doing anything else.
     */
    var isRemoveContributorDialogVisible by mutableStateOf(false)
        private set

    /** Whether the confirmation to leave the magazine is shown. */
    var canFollow by mutableStateOf(false)
        private set

    /** Reads the magazine's details from [section] and the user's notification setting for it. */
    fun setSection(section: Section) {
        this.section = section
        readSection(section)
        loadNotificationState(section)
    }

    /** Reads the magazine again, for example after its details were edited. */
    fun refreshMagazine() {
        section?.let { readSection(it) }
    }

    /**
     * Rebuilds every flow from the section and the signed-in user. It is called by setSection, by
     * refreshMagazine, and after leaving the magazine succeeds.
     */
    private fun readSection(section: Section) {
        val user = FlipboardManager.instance.user
        val userId = user.uid
        titleState.value = section.title ?: ""
        imageUrlState.value = section.imageUrl
        descriptionState.value = section.description ?: ""
        val isOwner = section.isOwnedBy(user)
        // The owner id falls back to the user's own uid only when the user owns the section. The
        // owner is published as null when neither an id nor a display name is known.
        val ownerId = section.authorId ?: userId.takeIf { isOwner }
        val owner = Author().apply {
            authorDisplayName = section.authorDisplayName
            userid = ownerId
            authorImage = section.author?.authorImage
        }
        authorState.value = owner.takeIf { ownerId != null || owner.authorDisplayName != null }
        val contributors = section.contributors.map { it.toCommentary() }
        commentariesState.value = contributors
        isAuthorState.value = isOwner
        // The null check keeps a contributor without a userId from matching a user whose uid is
        // null.
        val own = contributors.firstOrNull { it.userId != null && it.userId == userId }
        currentUserCommentaryState.value = own
        // Ownership wins over following, so an owner who also follows still sees Owner.
        followActionState.value = when {
            isOwner -> FollowAction.Owner
            section.isFollowed -> FollowAction.Unfollow
            else -> FollowAction.Follow
        }
        // Checked in order: owner, then contributor, then a pending invite stored for the
        // section's remoteId. For example, a non-owner contributor who also has an invite gets
        // Leave.
        inviteActionState.value = when {
            isOwner -> InviteAction.InviteOthers
            own != null -> InviteAction.Leave
            SectionInviteStore.getInvite(section.remoteId) != null -> InviteAction.Verify
            else -> InviteAction.None
        }
    }

    private fun loadNotificationState(section: Section) {
        viewModelScope.launch {
            // A null result leaves the switch at its previous value.
            val subscribed = dataSource.fetchSubscribedMagazines() ?: return@launch
            notificationsState.value = subscribed.any { it.remoteid == section.remoteId }
        }
    }

    /** Turns update notifications for the magazine on or off; the switch follows the server. */
    fun setNotificationsEnabled(enabled: Boolean) {
        // Nothing happens before setSection, and the switch keeps its old value when the call
        // returns false.
        val remoteId = section?.remoteId ?: return
        viewModelScope.launch {
            if (dataSource.setUnsubscribedMagazines(enabled, listOf(remoteId))) {
                notificationsState.value = enabled
            }
        }
    }

    fun followMagazine(section: Section) {
        // The button switches right away, without waiting on any result of the follow call;
        // unfollowMagazine does the same in the other direction.
        FlipboardManager.instance.user.follow(section, true, false, NAV_FROM, null, null)
        followActionState.value = FollowAction.Unfollow
    }

    fun unfollowMagazine(section: Section) {
        FlipboardManager.instance.user.unfollowSection(section, true, NAV_FROM, null, null)
        followActionState.value = FollowAction.Follow
    }

    /**
     * With the owner's row first in the list, one more row is shown before "show all", so that
     * the owner does not take a contributor's place.
     */
    fun shouldDropFirst(commentaries: List<Commentary>, author: Author?): Boolean {
        // For example, an owner with userid 42 and a list starting with user 42 gives true. A null
        // author, a null owner id or an empty list gives false.
        val ownerId = author?.userid ?: return false
        return commentaries.firstOrNull()?.userId == ownerId
    }

    fun isCurrentUserOwner(author: Author?): Boolean {
        val ownerId = author?.userid ?: return false
        // A null author or owner id gives false, even when the user's uid is also null.
        return ownerId == FlipboardManager.instance.user.uid
    }

    fun showRemoveContributorDialog(visible: Boolean) {
        isRemoveContributorDialogVisible = visible
    }

    /** Same as [showRemoveContributorDialog]. */
    fun setRemoveDialogVisible(visible: Boolean) {
        showRemoveContributorDialog(visible)
    }

    /** Removes [contributor] from the magazine on the server, then from the list. */
    fun removeContributor(section: Section, contributor: Commentary?) {
        // The confirmation is hidden even when the call below returns early.
        isRemoveContributorDialogVisible = false
        val userId = contributor?.userId ?: return
        // The raw contributor entry is looked up in the section by userId. With no match, nothing
        // is sent and the selection stays as it was.
        val entry = section.contributors.firstOrNull { it.userid == userId } ?: return
        section.removeContributor(entry, object : FlapApi2.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                // Every commentary with that userId leaves the list; on failure the list stays and
                // only the selection is cleared.
                commentariesState.value = commentariesState.value.filterNot { it.userId == userId }
                selectedContributor.value = null
            }

            override fun onFailure(message: String) {
                selectedContributor.value = null
            }
        })
    }

    /** Asks the owner to confirm deleting the magazine. */
    fun removeContributor(activity: FlipboardActivity, section: Section) {
        // Hands off to deleteSectionDialog with the magazine_view method tag and NAV_FROM; no flow
        // here changes.
        deleteSectionDialog(activity, section, UsageEvent.MethodEventData.magazine_view, NAV_FROM)
    }

    /** Opens the editor of the magazine's details; [launcher] reports back when it is saved. */
    fun openContributorSettings(activity: FlipboardActivity, section: Section, launcher: ActivityResultLauncher<Intent>) {
        // Returns without launching when the user has no magazine entry for the section's
        // remoteId.
        val magazine = FlipboardManager.instance.user.magazineFor(section.remoteId) ?: return
        launcher.launch(
            CreateMagazinePresenter.createEditIntent(activity, section, magazine, UsageEvent.MethodEventData.magazine_view, NAV_FROM)
        )
    }

    /**
     * Sets canFollow, the flag behind the leave confirmation; leaveMagazine clears it again.
     */
    fun showLeaveMagazineDialog(visible: Boolean) {
        canFollow = visible
    }

    /** The user stops contributing to the magazine. */
    fun leaveMagazine(section: Section) {
        canFollow = false
        // The confirmation closes first. A missing uid or no contributor entry for the user ends
        // the call without a request.
        val userId = FlipboardManager.instance.user.uid ?: return
        val self = section.contributors.firstOrNull { it.userid == userId } ?: return
        section.removeSelfAsContributor(section.feedSection.magazineTarget, self, object : FlapApi2.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                // Rereading the section refreshes every flow, including the invite button and the
                // user's own commentary, from whatever the section holds after the call. A failure
                // leaves everything as it was.
                readSection(section)
            }

            override fun onFailure(message: String) {
            }
        })
    }

    /**
     * Copies the section's model commentary into the data model field by field; the author image
     * goes through toValidImage and stays null when there is none.
     */
    private fun flipboard.model.Commentary.toCommentary(): Commentary = Commentary(
        id = id,
        type = type,
        service = service,
        text = text,
        authorDisplayName = authorDisplayName,
        authorUsername = authorUsername,
        authorDescription = authorDescription,
        authorImage = authorImage?.toValidImage(),
        userId = userid,
        sourceURL = sourceURL,
        hidden = hidden,
    )

    private companion object {
        // Nav-from tag passed to follow, unfollow, the delete dialog and the edit intent.
        const val NAV_FROM = "magazine_view"
    }
}
