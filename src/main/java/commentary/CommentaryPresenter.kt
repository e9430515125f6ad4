/*
 * Builds the three-tab commentary screen for one item inside the compose-bridge activity. create
 * reads the item and tab from the intent, builds the presenter, then sets up the comments view
 * model and starts mentions before anything is drawn. The view models come from the activity's
 * ViewModelProvider, so they are shared with anything else that asks the same activity. Tab
 * changes go through selectTab. Posting, liking, deleting and reporting are delegated to
 * CommentaryViewModel, and its flags decide which dialog shows.
 */
package commentary

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.mentions.MentionsViewModel
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.ComposeBridgePresenter
import com.flipboard.composeBridge.PresenterType
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.Mention
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.section.FeedActionsHandler
import flipboard.service.FlipboardManager

/**
 * The commentary screen of one item: its comments (with a field to write one or a reply), the
 * people who liked it and the magazines it was flipped into, one tab each. The item travels in
 * the intent as a [CommentItem] (see [createIntent]).
 */
class CommentaryPresenter(
    val activity: ComponentActivity,
    private val commentItem: CommentItem,
    initialTab: CommentaryTab,
) : ComposeBridgePresenter {

    /**
     * Because it comes from the activity's ViewModelProvider, it survives configuration changes
     * and is the same instance on every lookup in this activity.
     */
    val viewModel: CommentaryViewModel = ViewModelProvider(activity)[CommentaryViewModel::class.java]

    /** Mentions typed into the comment field, and the field's text. */
    val mentionModel: MentionsViewModel = ViewModelProvider(activity)[MentionsViewModel::class.java]

    /**
     * Gets its item only when the likes tab is selected; see selectTab.
     */
    private val likesViewModel: LikesCommentaryViewModel = ViewModelProvider(activity)[LikesCommentaryViewModel::class.java]

    /**
     * Gets its item only when the flips tab is selected; see selectTab.
     */
    private val flipsViewModel: FlipsCommentaryViewModel = ViewModelProvider(activity)[FlipsCommentaryViewModel::class.java]

    /** What the user is writing, and who they are. */
    val userState = UserState()

    /**
     * Compose state: assigning it recomposes ContentView, which swaps the tab body and shows or
     * hides the comment field.
     */
    private var selectedTab by mutableStateOf(initialTab)

    /**
     * An inner class so it can reach viewModel; composables can read commentText, but only
     * onCommentTextChanged changes it.
     */
    inner class UserState {
        var commentText by mutableStateOf("")
            private set

        // Keeps the local text and the view model's copy in step; CommentField reads commentText
        // to decide whether the send button is enabled.
        fun onCommentTextChanged(text: String) {
            commentText = text
            viewModel.onTextChanged(text)
        }

        /** The signed-in user's name as shown to others. */
        fun userDisplayName(): String {
            // Looks up the account under the given service key, prefers its name, then its screen
            // name, and otherwise returns an empty string.
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            return account?.getName() ?: account?.getScreenName() ?: ""
        }
    }

    /** Refreshes the user while the screen is shown, so a verified email is noticed. */
    private val observer = object : DefaultLifecycleObserver {
        // Runs on every resume, not only the first, so coming back from another screen syncs the
        // user again.
        override fun onResume(owner: LifecycleOwner) {
            viewModel.syncCurrentUser()
        }
    }

    /**
     * Hands the bridge the one observer kept in a field, so every call returns the same instance.
     */
    override fun createLifecycleObserver(): DefaultLifecycleObserver = observer

    /**
     * All profile and section navigation on this screen goes through here, including mention taps,
     * author taps, likes and flips.
     */
    fun onSectionLinkClicked(link: ValidSectionLink) {
        viewModel.openSection(activity, link)
    }

    /**
     * Opens the profile of a mentioned user: the link of the comment that names them, or, when
     * the comment carries none, a link built from the mention itself.
     */
    fun onMentionSelected(mention: Mention, sectionLinks: List<ValidSectionLink>?) {
        // Looks first among the comment's links for one whose user id or username matches the
        // mention; a username match is enough even when the ids differ.
        val link = sectionLinks?.firstOrNull { it.userID == mention.userId || it.username == mention.username }
            ?: mention.remoteId?.let {
                ValidSectionLink(
                    remoteId = it,
                    type = "profile",
                    title = mention.userDisplayName,
                    username = mention.username,
                    userID = mention.userId,
                    service = mention.service,
                    imageURL = mention.userAvatarUrl,
                )
            }
        // With neither a match nor a remote id, the tap does nothing.
        link?.let { onSectionLinkClicked(it) }
    }

    /**
     * Every selection, including tapping the current tab again, submits a view event and, for
     * likes or flips, hands the item to that tab's view model again.
     */
    private fun selectTab(tab: CommentaryTab) {
        selectedTab = tab
        viewModel.submitTabViewedEvent(tab)
        when (tab) {
            CommentaryTab.LIKES -> likesViewModel.setCommentItem(commentItem)
            CommentaryTab.FLIPS -> flipsViewModel.selectComment(commentItem)
            // Comments were already set up by viewModel.init in create, so this tab needs nothing
            // here.
            CommentaryTab.COMMENTS -> Unit
        }
    }

    @Composable
    override fun ContentView() {
        // Keyed on Unit, so it runs once when ContentView enters composition. This is how the
        // starting tab gets its view event and data, because the constructor only sets
        // selectedTab.
        LaunchedEffect(Unit) { selectTab(selectedTab) }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.surface_primary))
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Back closes the whole bridge activity, not just one tab.
                IconButton(onClick = { activity.finish() }) {
                    Icon(
                        painterResource(R.drawable.ic_arrow_back),
                        contentDescription = null,
                        tint = colorResource(R.color.text_primary),
                    )
                }
                Text(
                    text = commentItem.sectionTitle ?: "",
                    color = colorResource(R.color.text_primary),
                    style = MaterialTheme.typography.h6,
                    maxLines = 1,
                )
            }
            // Collected from the view model's state flow, so the Comments tab title updates
            // whenever the count changes.
            val commentCount by viewModel.commentCount.collectAsState()
            TabRow(
                selectedTabIndex = selectedTab.ordinal,
                backgroundColor = colorResource(R.color.surface_primary),
                contentColor = colorResource(R.color.text_primary),
            ) {
                for (tab in CommentaryTab.entries) {
                    Tab(
                        selected = tab == selectedTab,
                        onClick = { selectTab(tab) },
                        text = {
                            Text(
                                when (tab) {
                                    CommentaryTab.COMMENTS -> "Comments ($commentCount)"
                                    CommentaryTab.LIKES -> "Likes"
                                    CommentaryTab.FLIPS -> "Flips"
                                }
                            )
                        },
                    )
                }
            }
            // weight(1f) gives the tab body whatever space is left after the header, the tabs and,
            // when shown, the comment field.
            Box(modifier = Modifier.weight(1f)) {
                when (selectedTab) {
                    CommentaryTab.COMMENTS -> CommentsTab()
                    CommentaryTab.LIKES -> LikesTab()
                    CommentaryTab.FLIPS -> FlipsTab()
                }
            }
            // The field shows only on the comments tab, and only when the item allows commenting.
            if (selectedTab == CommentaryTab.COMMENTS && commentItem.allowCommenting) {
                Divider()
                CommentField()
            }
        }
        // Composed after the column, so whichever dialog is up sits over the screen on any tab.
        Dialogs()
    }

    @Composable
    private fun CommentsTab() {
        // Starts from an empty state until the flow emits, so the first frame always has a state
        // to read.
        val state by viewModel.getCommentsFlow().collectAsState(emptyCommentsState())
        // Flattens every thread into one list; for example, threads of 2 and 3 comments give 5
        // rows and a header showing 5.
        val comments = state.comments.flatMap { it.list }
        when {
            // Loading is checked before emptiness, so the empty message never shows while the view
            // model reports loading.
            viewModel.isLoading -> Loading()
            comments.isEmpty() -> Message(stringResource(R.string.type_your_reply_initial))
            else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item { CommentsHeader(comments.size) }
                // A comment without an id falls back to its hash code as its list key.
                items(comments, key = { it.id ?: it.hashCode().toString() }) { comment ->
                    CommentRow(comment)
                }
                // After all comments come the load-more buttons, one for each thread with more
                // replies; the "more_" prefix keeps their keys apart from comment ids.
                val threadsWithMore = state.comments.filter { it.hasMoreReplies }
                items(threadsWithMore, key = { "more_" + it.id }) { thread ->
                    TextButton(onClick = { viewModel.loadMoreReplies(thread.id) }) {
                        Text("Load more comments")
                    }
                }
            }
        }
    }

    @Composable
    private fun CommentRow(comment: Commentary) {
        val context = LocalContext.current
        val socialId = comment.id
        // A local like state keyed on the comment id and seeded from the view model; it changes as
        // soon as the user taps.
        var liked by remember(socialId) { mutableStateOf(socialId != null && viewModel.isLiked(socialId)) }
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(
                text = comment.authorDisplayName ?: comment.authorUsername ?: "",
                color = colorResource(R.color.text_primary),
                style = MaterialTheme.typography.subtitle2,
                modifier = Modifier.clickable {
                    // Opens only a link marked as the author's; when there is none, the tap does
                    // nothing.
                    comment.sectionLinks?.firstOrNull { it.isAuthor }?.let { onSectionLinkClicked(it) }
                },
            )
            Text(
                text = comment.text ?: "",
                color = colorResource(R.color.text_primary),
                style = MaterialTheme.typography.body2,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (commentItem.allowCommenting) {
                    // Selecting the comment makes CommentField show its "Replying to" row with the
                    // author's display name.
                    TextButton(onClick = { viewModel.setSelectedComment(CommentAuthorInfo.FromCommentary(comment, comment.authorDisplayName)) }) {
                        Text("Reply")
                    }
                }
                // Liking needs an id, so comments without one get no like button.
                if (socialId != null) {
                    TextButton(onClick = {
                        if (commentItem.userIsMissingFederation) {
                            FeedActionsHandler.showLikeFederationDialog(activity)
                        } else {
                            // Toggles locally first, then sends the new value, so the label
                            // changes without waiting on the view model.
                            liked = !liked
                            viewModel.setLiked(socialId, liked)
                        }
                    }) {
                        Text(if (liked) "Liked" else "Like")
                    }
                }
                // The menu options are built again from the view model each time this row
                // recomposes.
                moreActionsOverflowButton(
                    modifier = Modifier,
                    tint = colorResource(R.color.text_primary),
                    commentary = comment,
                    overflowOptions = viewModel.buildCommentMenu(context, false, comment),
                )
            }
        }
    }

    @Composable
    private fun LikesTab() {
        // Stays empty until likesViewModel emits, which follows selectTab handing it the item.
        val likes by likesViewModel.observeComments().collectAsState(emptyList())
        if (likes.isEmpty()) {
            Message("No likes yet")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item { LikesHeader(likes.size) }
                items(likes) { like ->
                    LikeItem(like, FlipboardManager.instance.user.uid) { onSectionLinkClicked(it) }
                }
            }
        }
    }

    @Composable
    private fun FlipsTab() {
        // Stays empty until flipsViewModel emits; selectTab hands it the item.
        val flips by flipsViewModel.getComments().collectAsState(emptyList())
        if (flips.isEmpty()) {
            Message("No flips yet")
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item { FlipsHeader(flips.size) }
                items(flips) { flip ->
                    FlipsItem(flip) { onSectionLinkClicked(it) }
                }
            }
        }
    }

    @Composable
    private fun CommentField() {
        val context = LocalContext.current
        // A non-null selection means the next post is a reply; Cancel sets it back to null.
        val replyTo = viewModel.selectedComment
        Column(modifier = Modifier.fillMaxWidth()) {
            if (replyTo != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Replying to " + (replyTo.displayName ?: ""),
                        color = colorResource(R.color.text_secondary),
                        style = MaterialTheme.typography.caption,
                        modifier = Modifier.weight(1f),
                    )
                    // Clears only the reply target; the typed text stays.
                    TextButton(onClick = { viewModel.setSelectedComment(null) }) {
                        Text(stringResource(R.string.cancel_button))
                    }
                }
            }
            // The people that the "@name" being typed may mention; picking one puts them in the comment.
            val mentions by remember { mentionModel.mentions() }.collectAsState(emptyList())
            if (mentions.isNotEmpty()) {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                    items(mentions.size, itemContent = MentionListItem(mentions, this@CommentaryPresenter))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text and cursor come from the mentions model. Each edit goes to that model
                // first and then to UserState, so the send button and the view model see the same
                // text. Editing is disabled while a post is being submitted.
                TextField(
                    value = mentionModel.textFieldValueState.value,
                    onValueChange = {
                        mentionModel.onMentionInputTextUpdated(it)
                        userState.onCommentTextChanged(it.text)
                    },
                    placeholder = { Text(stringResource(R.string.type_your_reply_initial)) },
                    enabled = !viewModel.isSubmitting,
                    modifier = Modifier.weight(1f),
                )
                // Posts with the mentions model's mention string and false as the last argument.
                // The callback clears the mentions and the text once addComment calls it. The
                // button is enabled only for non-blank text while nothing is submitting, so "  "
                // keeps it disabled.
                IconButton(
                    onClick = {
                        viewModel.addComment(context, mentionModel.mentionsStringState.value, false) {
                            mentionModel.clear()
                            userState.onCommentTextChanged("")
                        }
                    },
                    enabled = userState.commentText.isNotBlank() && !viewModel.isSubmitting,
                ) {
                    Icon(Icons.Filled.Send, contentDescription = null)
                }
            }
        }
    }

    @Composable
    private fun Dialogs() {
        // Each view model flag shows its own dialog, so more than one can be composed at the same
        // time.
        if (viewModel.showDeleteDialog) {
            Confirm("Delete this comment?", { viewModel.deleteSelectedComment() }) { viewModel.setShowDeleteDialog(false) }
        }
        if (viewModel.showReportDialog) {
            Confirm("Report this comment?", { viewModel.reportSelectedComment() }) { viewModel.setShowReportDialog(false) }
        }
        if (viewModel.showBlockDialog) {
            Confirm("Block this user?", { viewModel.selectComment() }) { viewModel.setShowBlockDialog(false) }
        }
        if (viewModel.showToxicWarning) {
            // Cancel and an outside tap both clear the flag and report the dismissal with false.
            // Post reports true, then posts again with true as the last argument.
            AlertDialog(
                onDismissRequest = {
                    viewModel.setToxicWarningShown(false)
                    viewModel.submitToxicWarningDismissed(false)
                },
                text = { Text(stringResource(R.string.toxic_comment_confirmation_message, userState.userDisplayName())) },
                confirmButton = {
                    val context = LocalContext.current
                    TextButton(onClick = {
                        viewModel.setToxicWarningShown(false)
                        viewModel.submitToxicWarningDismissed(true)
                        // Posting again after the warning sends the comment regardless.
                        viewModel.addComment(context, mentionModel.mentionsStringState.value, true) {
                            mentionModel.clear()
                            userState.onCommentTextChanged("")
                        }
                    }) { Text("Post") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        viewModel.setToxicWarningShown(false)
                        viewModel.submitToxicWarningDismissed(false)
                    }) { Text(stringResource(R.string.cancel_button)) }
                },
            )
        }
    }

    @Composable
    private fun Confirm(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
        // OK only runs onConfirm; the dialog goes away once the caller's flag turns false, which
        // Cancel and outside taps do through onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = onConfirm) { Text("OK") } },
            dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel_button)) } },
        )
    }

    @Composable
    private fun Loading() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    @Composable
    private fun Message(text: String) {
        Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
            Text(text = text, color = colorResource(R.color.text_secondary), style = MaterialTheme.typography.body2)
        }
    }

    companion object {
        /**
         * Intent extra keys written by createIntent and read back by create; both sides must use
         * the same names.
         */
        private const val EXTRA_COMMENT_ITEM = "extra_comment_item"
        private const val EXTRA_TAB = "extra_commentary_tab"
        private const val EXTRA_SHOW_FULL_CAPTION = "extra_show_full_caption"

        /** Opens the commentary of [commentItem] on [tab]. */
        fun createIntent(
            context: Context,
            commentItem: CommentItem,
            tab: CommentaryTab = CommentaryTab.COMMENTS,
            showFullCaption: Boolean = false,
        ): Intent = ComposeBridgeActivity.createIntent(context, PresenterType.Commentary).apply {
            // The item goes in as a Parcelable and create reads it back with IntentCompat.
            putExtra(EXTRA_COMMENT_ITEM, commentItem)
            // The tab travels by name rather than ordinal, so the stored value still matches if
            // the enum is reordered.
            putExtra(EXTRA_TAB, tab.name)
            putExtra(EXTRA_SHOW_FULL_CAPTION, showFullCaption)
        }

        /** The presenter for [ComposeBridgeActivity]; null when the intent names no item. */
        fun create(activity: ComponentActivity, intent: Intent): CommentaryPresenter? {
            // Without the item there is nothing to show, so the activity gets null.
            val commentItem = IntentCompat.getParcelableExtra(intent, EXTRA_COMMENT_ITEM, CommentItem::class.java)
                ?: return null
            // A missing or unknown name falls back to COMMENTS, and matching is exact: "LIKES"
            // selects Likes but "likes" gives Comments.
            val tab = intent.getStringExtra(EXTRA_TAB)
                ?.let { name -> CommentaryTab.entries.firstOrNull { it.name == name } }
                ?: CommentaryTab.COMMENTS
            val presenter = CommentaryPresenter(activity, commentItem, tab)
            // init runs before the presenter is returned, so the view model has its item and tab
            // before ContentView first composes.
            presenter.viewModel.init(commentItem, intent.getBooleanExtra(EXTRA_SHOW_FULL_CAPTION, false), tab)
            // Mention suggestions are started for the item's service.
            presenter.mentionModel.startMentions(commentItem.service)
            return presenter
        }
    }
}
