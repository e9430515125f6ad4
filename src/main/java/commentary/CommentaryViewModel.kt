/*
 * Runs the commentary screen for one item. It holds the loaded comment tree, the total count, the
 * last fetch error and the dialog flags as StateFlow and Compose state, and turns user actions
 * into repository calls. init must run before anything that reads commentItem, and it starts the
 * first load. Delete, block and report each take two steps: a menu action stores the target
 * comment and raises a dialog flag, and a later confirm call makes the request and clears both.
 * Posting runs addComment, then an optional service login, then postComment, and every change to
 * the tree is followed by updateCommentCount.
 */
package commentary

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.data.MentionTracker
import app.feed.text.UiUtils
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import user.UserRepository

/**
 * Every platform-side effect arrives as a function parameter: login, navigation, muting, usage
 * events and the item refresh. The val parameters are also readable by callers of the view model.
 */
class CommentaryViewModel(
    private val repository: CommentaryRepository,
    private val userRepository: UserRepository,
    private val activityRepository: ActivityRepository,
    private val notifyItemChanged: (sectionId: String, itemId: String) -> Unit,
    private val openSectionLink: (context: Context, sectionLink: ValidSectionLink, sourceName: String) -> Unit,
    val isLoggedInToService: (service: String) -> Boolean,
    val loginService: (context: Context, service: String, sourceName: String, onLogin: (Boolean) -> Unit) -> Unit,
    val isCurrentUserEmailVerified: () -> Boolean,
    val showVerifyEmailPrompt: (context: Context, sectionId: String, sectionName: String, action: String, sourceName: String) -> Unit,
    private val muteAuthorFunction: (authorUsername: String, authorUserId: String, authorDisplayName: String) -> Unit,
    private val getCommonItemUsageEvent: (eventCategory: UsageEvent.EventCategory, eventAction: UsageEvent.EventAction, sectionId: String, itemId: String?) -> UsageEvent?,
    val communityGuidelinesUrl: () -> String,
) : ViewModel() {

    /**
     * lateinit, so any method that reads commentItem before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var commentItem : CommentItem
        private set

    /**
     * Assigned only by init.
     */
    lateinit var displayType : CommentaryTab
        private set

    // Config
    var showFullCaption = false
        /**
         * Read by getCommentListState, where it forces showFullText to true for every row.
         */
        private set

    /********************** Loading state **********************/

    val commentCount = MutableStateFlow(0)

    /**
     * Holds the last failure from a load, delete, report or reply page. After a failure it stays
     * set until resetFetchState puts it back to Idle.
     */
    val fetchState = MutableStateFlow<CommentActionState>(CommentActionState.Idle)
    /**
     * The only copy of the comment tree, exposed through getCommentsFlow. Every change computes a
     * new CommentsState and assigns it back, so collectors see each update.
     */
    private val commentsState = MutableStateFlow<CommentsState>(emptyCommentsState())

    /**
     * True only while postComment waits on the repository. getCommentListState turns it into
     * replyDisabled.
     */
    var isSubmitting by mutableStateOf(false)
        private set

    // when our block of code for API request for POSTING comment is successful, this is changed.
    // it is Success by default or Pending after successful post. user typing toggles it back to success.
    private val postResult = MutableStateFlow<CommentActionResult>(CommentActionResult.Success)

    var showDeleteDialog by mutableStateOf(false)
        private set
    /**
     * Set by requestDeleteComment and read by deleteSelectedComment. It is cleared only after a
     * delete succeeds.
     */
    private var commentToDelete: Commentary? = null

    var showBlockDialog by mutableStateOf(false)
        private set

    var showReportDialog by mutableStateOf(false)
        private set

    /**
     * Raised by postComment when the server answers TOXIC_COMMENT_WARNING. It is lowered through
     * setToxicWarningShown.
     */
    var showToxicWarning by mutableStateOf(false)
        private set

    // whether the comment input holds non-blank text
    private var hasText by mutableStateOf(false)

    // true while the commentary is being loaded initially
    var isLoading by mutableStateOf(true)
        /**
         * Starts true. Only the initial refreshCommentary inside init turns it off.
         */
        private set

    /********************** comment at hand **********************/

    private val sourceName = "social_card"

    /**
     * When this holds a CommentAuthorInfo.FromCommentary, the next post becomes a reply to that
     * comment. postComment clears it after a Pending result.
     */
    var selectedComment by mutableStateOf<CommentAuthorInfo?>(null)
        private set

    /**
     * Targets of the block and report dialogs, stored by blockCommentAction and
     * reportCommentAction.
     */
    private var commentToBlock: Commentary? = null
    private var commentToReport: Commentary? = null

    // blocks the author of the given comment, by default the one picked for blocking
    fun selectComment(comment: Commentary? = commentToBlock) {
        // The default argument is evaluated on each call, so a call with no argument uses whatever
        // commentToBlock holds at that moment. A null comment or a null userId ends the coroutine
        // quietly and leaves the dialog state untouched.
        viewModelScope.launch {
            if (comment == null) return@launch
            repository.block(comment.userId ?: return@launch, commentItem.socialId)
            commentToBlock = null
            setShowBlockDialog(false)
            // The block is followed by a full reload, which empties the tree and fetches it again.
            refreshCommentary()
        }
    }

    /********************** other utils **********************/

    /** The thread (top-level comment) that this comment belongs to, among the loaded threads. */
    private val Commentary.threadId: String?
        get() = commentsState.value.comments.firstOrNull { node -> node.list.any { it.id == id } }?.id


    /**
     * Called once the UI has handled a failure, so the same error is not shown twice.
     */
    fun resetFetchState() {
        if (this.fetchState.value != CommentActionState.Idle) {
            fetchState.value = CommentActionState.Idle
        }
    }

    /********************** flows **********************/

    fun getCommentsFlow() : Flow<CommentsState> {
        // Each collector first receives the current state and then every later one. Collecting a
        // StateFlow never completes, so the flow lasts until the collector is cancelled.
        return channelFlow {
            commentsState.collect { send(it) }
        }
    }

    /********************** actions to fulfill on a comment **********************/

    private fun updateCommentCount() {
        // Example: two threads whose count values are 3 and 1 give a commentCount of 4.
        commentCount.value = commentsState.value.comments.sumOf { it.count }
    }

    /**
     * Public entry that only arms the delete dialog. The delete itself happens in
     * deleteSelectedComment.
     */
    fun requestDeleteComment(commentaryToDelete: Commentary) {
        commentToDelete = commentaryToDelete
        showDeleteDialog = true
    }

    private fun reportCommentAction(comment: Commentary?) {
        commentToReport = comment
        showReportDialog = true
    }

    private fun blockCommentAction(comment: Commentary?) {
        commentToBlock = comment
        showBlockDialog = true
    }

    private fun copyCommentAction(context: Context, comment: Commentary?) {
        // Falls back to the item's caption text whenever the comment is null or has no text. If
        // both are null, nothing is copied.
        val text = comment?.text ?: (comment == null).let { commentItem.flipAttribution?.captionText }
        text?.let {
            UiUtils.copyToClipboard(context, text)
        }
    }

    private fun deleteCommentAction(comment: Commentary?) {
        comment?.let {
            requestDeleteComment(comment)
        }
    }

    private fun muteCommentAction(comment: Commentary?) {
        comment?.let {
            muteComment(comment)
        }
    }

    /********************** action contd. perform on a comment **********************/

    // submit comment (new or a reply) to repository
    private suspend fun postComment(
        mentionsString: MentionTracker,
        shouldForceUpload: Boolean
    ): CommentActionResult {
        // Marks the post as in flight before the request. It is set back to false right after the
        // repository returns.
        setSubmitting(true)

        // Only a FromCommentary selection makes the post a reply. Any other selection, or none,
        // posts a new top-level comment.
        val authorInfo = this.selectedComment as? CommentAuthorInfo.FromCommentary
        val repliedComment = authorInfo?.commentary
        // Example: replying to a reply that sits in loaded thread "t1" gives threadId "t1" and
        // parentCommentId set to the reply's id. With no reply target, threadId is
        // commentItem.socialId and parentCommentId is null.
        val threadId = repliedComment?.threadId
            ?: commentItem.socialId
        val parentCommentId = repliedComment?.id

        val (addedComment, commentResult) = repository.addComment(
            text = mentionsString.trimmedText,
            entityRanges = mentionsString.mentionLinks,
            commentaryThreadId = threadId, // the replied comment's thread, or the item itself for a new comment
            replyTargetCommentId = parentCommentId,
            commentItem = commentItem,
            forceUpload = shouldForceUpload
        )

        setSubmitting(false)

        // Only Pending counts as a successful post here. Success and Failure return at once and
        // leave the tree and postResult as they were.
        if (commentResult != CommentActionResult.Pending) {
            if (commentResult is CommentActionResult.Failure) {
                when (commentResult.failureReason) {
                    CommentFailureReason.UNVERIFIED_USER,
                    CommentFailureReason.OTHER -> Unit
                    // A toxic warning shows its dialog and logs it. The other failure reasons are
                    // left to addComment, which reads the returned result.
                    CommentFailureReason.TOXIC_COMMENT_WARNING -> {
                        setToxicWarningShown(true)
                        submitToxicWarningShown()
                    }
                }
            }
            return commentResult
        }

        // add the posted comment to the tree so that UI reflects it, or refresh when none came back
        if (addedComment != null) {
            // Inserts the comment returned by the server into its thread locally, with no reload.
            commentsState.value = commentsState.value.addComment(threadId, addedComment)
        } else {
            // With no comment returned, the tree is emptied and fetched again instead.
            refreshCommentary()
        }
        updateCommentCount()
        setSelectedComment(null)
        // Stays Pending until onTextChanged sees the user type again.
        postResult.value = commentResult
        return commentResult
    }

    // loads extra comments for a comment if it has more
    fun loadMoreReplies(threadId: String) {
        viewModelScope.launch {
            // Only top-level nodes are searched. An id that is not a thread id, or a thread with
            // no more replies, does nothing.
            val commentToLoad = commentsState.value.comments.find { it.id == threadId }
            if (commentToLoad?.hasMoreReplies == true) {
                // The thread's paging cursor is sent as commentSortOrder, and it becomes empty
                // when the thread has none.
                val (loadedComments, fetchState) = repository.loadCommentaryThread(
                    commentaryThreadId = commentToLoad.id,
                    commentSortOrder = commentToLoad.cursor.orEmpty(),
                    itemForumRemoteId = commentItem.socialId
                )
                val loadedComment = loadedComments.find { it.id == commentToLoad.id }
                // A non-Idle state, or a response that lacks this thread, is reported through
                // fetchState and leaves the tree unchanged.
                if (loadedComment == null || fetchState != CommentActionState.Idle) {
                    this@CommentaryViewModel.fetchState.value = fetchState
                } else {
                    // merge the loaded replies into the existing thread
                    commentsState.value =
                        commentsState.value.withReplies(threadId, loadedComment)
                    updateCommentCount()
                }
            }
        }
    }

    // deletes already posted comment
    fun deleteSelectedComment() {
        // calling when the user has said that they wanted to delete a comment
        val threadId = commentToDelete?.threadId ?: return
        // threadId resolves only against loaded threads. A comment missing from the tree, or with
        // no id, returns here without any request.
        val commentId = commentToDelete?.id ?: return
        viewModelScope.launch {
            val deleteResult = repository.deleteComment(threadId, commentId)
            // On failure the dialog and commentToDelete stay set, so the user can confirm again.
            if (deleteResult.success) {
                commentToDelete = null
                showDeleteDialog = false
                commentsState.value = commentsState.value.removeComment(threadId, commentId)
                updateCommentCount()
            } else {
                fetchState.value = CommentActionState.Failed(deleteResult)
            }
        }
    }

    // submits status to the server that this comment is inappropriate
    fun reportSelectedComment() {
        // A successful report mutes the author and then calls selectComment, which also blocks the
        // author. Each of those calls starts its own coroutine with a reload, and both dialog
        // targets are then cleared.
        viewModelScope.launch {
            commentToReport?.let {
                val result = repository.flagComment(commentItem, it)
                if (result.success) {
                    muteComment(it)
                    selectComment(it)
                    commentToReport = null
                    showReportDialog = false
                } else {
                    fetchState.value = CommentActionState.Failed(result)
                }
            }
        }
    }

    // mutes the author of this comment and reloads the commentary
    private fun muteComment(comment: Commentary) {
        // Null author fields are passed as empty strings. The reload runs after muteAuthorFunction
        // returns.
        viewModelScope.launch {
            muteAuthorFunction(
                comment.authorUsername.orEmpty(),
                comment.userId.orEmpty(),
                comment.authorDisplayName.orEmpty()
            )
            refreshCommentary()
        }
    }

    /********************** UI usage update states of boolean changes **********************/

    @JvmName("setSubmittingValue")
    fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
    }

    @JvmName("setHasTextValue")
    fun setHasText(hasText: Boolean) {
        this.hasText = hasText
    }

    @JvmName("setSelectedCommentValue")
    fun setSelectedComment(commentAuthorInfo: CommentAuthorInfo?) {
        selectedComment = commentAuthorInfo
    }

    @JvmName("setShowBlockDialogValue")
    fun setShowBlockDialog(showBlockDialog: Boolean) {
        this.showBlockDialog = showBlockDialog
    }

    @JvmName("setShowDeleteDialogValue")
    fun setShowDeleteDialog(showDeleteDialog: Boolean) {
        this.showDeleteDialog = showDeleteDialog
    }

    @JvmName("setShowReportDialogValue")
    fun setShowReportDialog(showReportDialog: Boolean) {
        this.showReportDialog = showReportDialog
    }

    fun setToxicWarningShown(toxicWarningShown: Boolean) {
        this.showToxicWarning = toxicWarningShown
    }

    @JvmName("setLoadingValue")
    fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
    }

    /********************** UI usage checks / boolean returns **********************/

    fun isOwnComment(comment: Commentary?) : Boolean {
        // A null comment has a null userId, so it counts as the user's own only when
        // getCurrentUserId also returns null.
        return comment?.userId == userRepository.getCurrentUserId()
    }

    /********************** UI usage functions **********************/

    fun onTextChanged(updatedText: String) {
        // Any text with at least one non-whitespace character counts as text.
        setHasText(updatedText.isBlank().not())

        // Typing after a Pending post moves postResult back to Success.
        if (postResult.value == CommentActionResult.Pending) {
            postResult.value = CommentActionResult.Success
        }
    }

    /**
     * What the rows of the list offer: the overflow menu of [mobileContextItem] (of the caption when
     * it is null), replying while the item takes comments, and the whole text when [fullyVisible]
     * or the caption is set to show in full.
     */
    fun getCommentListState(context: Context, fullyVisible: Boolean, mobileContextItem: Commentary?): CommentListState =
        CommentListState(
            overflowOptions = buildCommentMenu(context, mobileContextItem == null, mobileContextItem),
            canReply = commentItem.allowCommenting,
            replyDisabled = commentItem.isDisabled || isSubmitting,
            showFullText = fullyVisible || showFullCaption,
        )

    /**
     * Options appear in the order REMOVE, COPY, BLOCK, MUTE, REPORT. A caption gets only COPY.
     * REMOVE also needs canDelete and a comment that is found in a loaded thread. Block, mute and
     * report are offered only for another user's comment. Each handler acts on the comment it
     * receives when invoked.
     */
    fun buildCommentMenu(
        context: Context,
        isCaption: Boolean ,
        comment: Commentary?,
    ): List<OverflowMenuOption> = buildList {
        if (!isCaption) {
            if (comment?.canDelete == true && comment.threadId != null) {
                add(OverflowMenuOption(OverflowOptionType.REMOVE) { deleteCommentAction(it) })
            }
        }
        add(OverflowMenuOption(OverflowOptionType.COPY) { copyCommentAction(context, it) })
        if (!isCaption) {
            if (comment != null && !isOwnComment(comment)) {
                add(OverflowMenuOption(OverflowOptionType.BLOCK) { blockCommentAction(it) })
                add(OverflowMenuOption(OverflowOptionType.MUTE) { muteCommentAction(it) })
                add(OverflowMenuOption(OverflowOptionType.REPORT) { reportCommentAction(it) })
            }
        }
    }

    /********************** side effects on events **********************/

    fun syncCurrentUser() {
        viewModelScope.launch {
            // The user is refreshed only while the email is unverified. Once it is verified, no
            // call is made.
            if (!isCurrentUserEmailVerified()) {
                userRepository.refreshCurrentUser()
            }
        }
    }

    fun addComment(
        context: Context,
        mentionsString: MentionTracker,
        isRetryShowingLogin: Boolean,
        onAddCommentComplete: () -> Unit
    ) {
        viewModelScope.launch {

            // For items whose service has a config service, the user must be logged in to that
            // service before posting.
            if (FlipboardManager.instance.hasConfigService(commentItem.service)) {
                // Try to login to the config service (via flap) based on if we have an account for this service.
                if (!isLoggedInToService(commentItem.service)) {
                    // After a successful login, addComment runs again with isRetryShowingLogin set
                    // to true. A failed login drops the post.
                    val authServiceLoginCallback: (Boolean) -> Unit = { success ->
                        if (success) {
                            addComment(context, mentionsString, true, onAddCommentComplete)
                        }
                    }

                    loginService(
                        context,
                        commentItem.service,
                        sourceName,
                        authServiceLoginCallback
                    )
                    return@launch
                }
            }

            // isRetryShowingLogin is passed on as the repository's forceUpload flag.
            val commentResult = postComment(mentionsString, isRetryShowingLogin)

            when (commentResult) {
                // Pending is the success outcome: the caller's completion runs and the item's row
                // is told to update.
                CommentActionResult.Pending -> {
                    onAddCommentComplete()
                    notifyItemChanged(commentItem.sectionRemoteId, commentItem.itemId)
                }
                is CommentActionResult.Failure -> {
                    // An unverified user gets the email verification prompt. Every other failure
                    // gets the generic toast.
                    if (commentResult.failureReason == CommentFailureReason.UNVERIFIED_USER) {
                        showVerifyEmailPrompt(
                            context,
                            commentItem.sectionRemoteId,
                            commentItem.sectionTitle.orEmpty(),
                            "comment",
                            sourceName
                        )
                    } else {
                        UiUtils.showLongToastRes(context, R.string.reply_to_error_generic)
                    }
                }
                else -> {
                    // Any other result, Success included, shows the generic error toast.
                    UiUtils.showLongToastRes(context, R.string.reply_to_error_generic)
                }
            }
        }
    }

    /********************** initializing fetches **********************/

    private suspend fun refreshCommentary(initialLoad: Boolean = false) {
        // The tree is emptied first, so collectors see no comments while the reload runs.
        commentsState.value = emptyCommentsState()
        if (initialLoad) {
            // On the initial load, isLoading is set after a 250 ms delay and cleared 250 ms after
            // the response.
            delay(250)
            setLoading(true)
        }
        // Magazine items load through loadCommentaryThread with an empty sort order, using
        // socialId as both the thread id and the forum id.
        val response = if (!commentItem.isMagazine) {
            repository.refreshCommentaryThread(commentItem.socialId)
        } else {
            repository.loadCommentaryThread(commentItem.socialId, commentSortOrder = "", commentItem.socialId)
        }
        val (comments, fetchState) = response
        // An empty list or a non-Idle state leaves the tree empty and copies the state into
        // fetchState. An empty list with Idle just keeps fetchState at Idle.
        if (comments.isNotEmpty() && fetchState == CommentActionState.Idle) {
            commentsState.value = CommentsState(comments)
        } else {
            this@CommentaryViewModel.fetchState.value = fetchState
        }
        updateCommentCount()
        if (initialLoad) {
            delay(250)
            setLoading(false)
        }
    }

    /**
     * Must run first. A second call replaces the item and flags, then starts a new initial load.
     */
    fun init(
        commentItem: CommentItem,
        showFullCaption: Boolean,
        displayType: CommentaryTab
    ) {
        this.commentItem = commentItem
        this.showFullCaption = showFullCaption
        this.displayType = displayType

        viewModelScope.launch {
            refreshCommentary(initialLoad = true)
        }
    }

    /********************** wrap the functions called with return to CV **********************/

    /*-------------- Likes --------------*/

    fun isLiked(socialId: String): Boolean {
        // A plain lookup in the activity repository, with no network call shown here.
        return activityRepository.isLikedByUser(socialId)
    }

    /**
     * The write runs in viewModelScope, so it is cancelled if the view model is cleared.
     */
    fun setLiked(socialId: String, liked: Boolean) {
        viewModelScope.launch {
            activityRepository.setLiked(socialId, liked)
        }
    }

    /*-------------- Section launch --------------*/

    fun openSection(
        context: Context,
        validSectionLink: ValidSectionLink
    ) {
        // Every section opened from this screen is reported with the same fixed source name.
        openSectionLink(
            context,
            validSectionLink,
            sourceName
        )
    }

    /*-------------- Usage events --------------*/

    fun submitTabViewedEvent(commentaryDisplayType: CommentaryTab) {
        // The when covers all three tabs, so adding a new tab breaks compilation here until it is
        // mapped.
        val eventAction = when (commentaryDisplayType) {
            CommentaryTab.COMMENTS -> UsageEvent.EventAction.social_card_view
            CommentaryTab.LIKES -> UsageEvent.EventAction.social_likes
            CommentaryTab.FLIPS -> UsageEvent.EventAction.social_flips
        }
        val event = getCommonItemUsageEvent(
            UsageEvent.EventCategory.item,
            eventAction,
            commentItem.sectionRemoteId,
            commentItem.itemId
        )
        // The factory may return null, in which case nothing is logged. Otherwise nav_from is
        // added before the event is submitted.
        if (event != null) {
            event.set(UsageEvent.CommonEventData.nav_from, commentItem.navFrom)
            event.submit(true)
        }
    }

    fun submitShowHiddenCommentEvent() {
        val event = getCommonItemUsageEvent(
            UsageEvent.EventCategory.social,
            UsageEvent.EventAction.show_hidden_comment,
            commentItem.sectionRemoteId,
            commentItem.itemId
        )
        event?.submit()
    }

    /*-------------- Community Guidelines --------------*/

    private fun submitToxicWarningShown() {
        // Logs the toxic warning dialog opening. submitToxicWarningDismissed logs its closing with
        // the same item type and type.
        val event =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                .set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
        event.submit()
    }

    fun submitToxicWarningDismissed(acceptedToxicWarning: Boolean) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.toxic_warning_dialog)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dialog)
        if (acceptedToxicWarning) {
            // target_id is set only when the user accepted the warning. A plain dismissal leaves
            // it unset.
            event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
        }
        event.submit()
    }

}
