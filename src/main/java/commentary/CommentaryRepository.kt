/*
 * Wraps the flap comment endpoints for one content item: posting, fetching a thread or a single
 * comment, likes, flips, blocking, deleting and flagging. Each method calls flapService and turns
 * the outcome into a pair of data and state, or into a FlapResult. A failed call never reaches the
 * caller as an exception. Successful fetches, blocks and deletes then call
 * activityRepository.fetchActivity with the ids they gathered, and thread building reads counts
 * back through getActivityCount. Failed posts are reported to crashLogger as a JSON payload. Most
 * methods switch to Dispatchers.IO themselves, but fetchFlips and fetchLikes run on the caller's
 * dispatcher.
 */
package commentary

import android.util.Log
import app.board.ActivityComment
import app.board.ActivityItem
import app.board.activityItems
import app.feed.data.findMagazineSectionLink
import app.feed.mapping.CommentaryMapper
import app.math.DisplayUtils
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.MentionLink
import com.flipboard.networking.flap.data.CommentPostResult
import com.flipboard.networking.flap.data.CommentaryResult
import com.flipboard.networking.flap.data.CommentaryResultItem
import com.flipboard.networking.flap.data.FlapResult
import flap.results.asSuccess
import flap.results.isNetworkException
import flap.results.mapResult
import flipboard.toolbox.usage.UsageEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.putJsonObject
import flap.results.LoadResult
import logging.CrashLogger
import flipboard.toolbox.TaggedLogger
import flap.results.ApiResult
import app.serialization.json as defaultJson
import flap.FlapService

/**
 * The muted-author supplier is called again for every thread that is built, so mutes added
 * meanwhile apply to the next load. The usage-event factory may return null, and then no event is
 * sent.
 */
class CommentaryRepository(
    private val flapService: FlapService,
    private val activityRepository: ActivityRepository,
    private val getMutedAuthorsFunction: () -> List<String>,
    private val getCommonItemUsageEvent: (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent?,
    private val crashLogger: CrashLogger
) {
    companion object {
        private val log = TaggedLogger("commentary-repo")
    }

    /**
     * The returned pair holds the posted comment, when it could be read back, and the action
     * state: Pending after the server accepts the post, or Failure with a reason otherwise. The
     * Commentary can be null even on success.
     */
    suspend fun addComment(
        text: String,
        entityRanges: List<MentionLink>,
        commentaryThreadId: String,
        replyTargetCommentId: String?,
        commentItem: CommentItem,
        forceUpload: Boolean
    ): Pair<Commentary?, CommentActionResult> {
        // Each mention is encoded to its own JSON string, so the list sent keeps the order and
        // size of entityRanges.
        val mentionLinks = entityRanges.map {
            defaultJson.encodeToString(MentionLink.serializer(), it)
        }

        return withContext(Dispatchers.IO) {
            val result = flapService.postComment(
                commentaryThreadId,
                text,
                mentionLinks,
                replyTargetCommentId,
                forceUpload
            )

            when (result) {
                is ApiResult.Success -> {
                    // The cast assumes postComment's success value is a CommentPostResult; any
                    // other type throws ClassCastException inside this coroutine.
                    val postResult = result.value as CommentPostResult
                    if (postResult.success) {
                        val commentId = postResult.id
                        // This shadows the outer result. It is null when the server sent no id or
                        // when fetchComment found no matching comment.
                        val result = if (commentId != null) {
                            val newComment = fetchComment(commentId, commentItem.socialId)
                            // The read-back comment is mapped on its own, so its parent id is set
                            // here from the reply target. A root comment gets null.
                            newComment?.let { comment ->
                                val commentary = CommentaryMapper.toCommentaryFromRecord(comment)
                                    ?.apply { parentCommentId = replyTargetCommentId }
                                Pair(commentary, CommentActionResult.Pending)
                            }
                        } else {
                            null
                        }

                        // The usage event is sent only for posts the server accepted. Method
                        // carries the item's gateway id and tap_count the mention count, for
                        // example 2 for two mentions.
                        getCommonItemUsageEvent(
                            UsageEvent.EventCategory.item,
                            UsageEvent.EventAction.comment,
                            commentItem.sectionRemoteId,
                            commentItem.itemId
                        )?.apply {
                            set(UsageEvent.CommonEventData.method, commentItem.itemSectionGatewayId)
                            set(UsageEvent.CommonEventData.tap_count, entityRanges.size)
                            submit(true)
                        }

                        // The item is tracked even when the new comment could not be read back.
                        CommentTracker.track(commentItem.itemId)
                        // When the comment cannot be read back, the state stays Pending with no
                        // Commentary, so callers still treat the post as accepted.
                        result ?: Pair(null, CommentActionResult.Pending)
                    } else {
                        // The request went through but the server refused the post, so the
                        // server's result is logged together with the reply and mention context.
                        logCommentsFailure(
                            "CommentsFailure:addCommentSuccess",
                            null,
                            commentItem,
                            postResult,
                            mapOf(
                                "isRootComment" to (replyTargetCommentId == null).toString(),
                                "wasForceUpload" to forceUpload.toString(),
                                "hadMentionLinkCount" to entityRanges.size.toString()
                            )
                        )

                        // Only these two server codes get a specific reason. Any other code, or
                        // none, gives OTHER; for example 1200 leads to OTHER.
                        val failureReason = when (postResult.errorCode) {
                            1108 -> CommentFailureReason.TOXIC_COMMENT_WARNING
                            1109 -> CommentFailureReason.UNVERIFIED_USER
                            else -> CommentFailureReason.OTHER
                        }
                        Pair(null, CommentActionResult.Failure(failureReason))
                    }
                }

                is ApiResult.Failure -> {
                    // The request itself failed. The payload passed is whatever asSuccess yields;
                    // when that is null, the flapError section is left out of the log.
                    logCommentsFailure(
                        "CommentsFailure:addCommentError",
                        result.error,
                        commentItem,
                        result.asSuccess(),
                        mapOf(
                            "isRootComment" to (replyTargetCommentId == null).toString(),
                            "wasForceUpload" to forceUpload.toString(),
                            "hadMentionLinkCount" to entityRanges.size.toString()
                        )
                    )

                    Pair(
                        null,
                        CommentActionResult.Failure(CommentFailureReason.OTHER)
                    )
                }
            }
        }
    }

    /**
     * Gets the result for a single comment id, then looks for the activity item whose itemId
     * equals that id and, inside it, the comment with the same id. On a match it refreshes the
     * activity for that comment's "activity" ids plus the item's social id. It yields null when
     * either lookup misses or the load fails.
     */
    private suspend fun fetchComment(
        commentId: String,
        itemSocialId: String
    ): ActivityComment? = withContext(Dispatchers.IO) {
        mapResult(flapService.fetchComment(commentId)) {
            it.activityItems
        }.let { result ->
            if (result is LoadResult.Success) {
                val item = result.value.firstOrNull {
                    it.itemId == commentId
                }
                return@withContext item?.comments?.firstOrNull {
                    it.id == commentId
                }?.also { activityComment ->
                    val activities = activityComment.ids.filter { id ->
                        id.startsWith("activity")
                    }
                    // The refresh is called before the comment is returned to addComment.
                    activityRepository.fetchActivity(activities + itemSocialId)
                }
            }
        }

        // Reached only when the load did not succeed; a successful load has already returned
        // above, even when no comment matched.
        null
    }

    /**
     * Blocks a single user on the "flipboard" service. Only on success is the activity for
     * contentServiceRemoteID refreshed. A failure gives a new FlapResult with success false and
     * the error's message, which is null when there is no error.
     */
    suspend fun block(
        userId: String,
        contentServiceRemoteID: String
    ): FlapResult = withContext(Dispatchers.IO) {
        when (val response = flapService.blockUsers(
            listOf(userId),
            service = "flipboard"
        )) {
            is ApiResult.Success -> {
                activityRepository.fetchActivity(
                    listOf(contentServiceRemoteID)
                )

                response.value as FlapResult
            }

            is ApiResult.Failure -> {
                FlapResult().apply {
                    success = false
                    errorMessage = response.error?.message
                }
            }
        }
    }

    /**
     * Follows the same pattern as block: on success the owner's activity is refreshed and the
     * server's FlapResult is returned, and on failure a FlapResult with success false is built.
     */
    suspend fun deleteComment(
        ownerContentServiceRemoteID: String,
        commentary_id: String
    ): FlapResult = withContext(Dispatchers.IO) {
        when (val response = flapService.deleteComment(
            remoteId = ownerContentServiceRemoteID,
            commentaryId = commentary_id
        )) {
            is ApiResult.Success -> {
                activityRepository.fetchActivity(
                    listOf(ownerContentServiceRemoteID)
                )

                response.value as FlapResult
            }

            is ApiResult.Failure -> {
                FlapResult().apply {
                    success = false
                    errorMessage = response.error?.message
                }
            }
        }
    }

    /**
     * Returns the items with a null message, or null items with the failure message. Unlike
     * fetchComments, it first fills in missing replies, then reorders the items and refreshes
     * activity.
     */
    private suspend fun fetchCommentary(itemRemoteId: String): Pair<List<ActivityItem>?, String?> =
        withContext(Dispatchers.IO) {
            mapResult(flapService.fetchCommentary(listOf(itemRemoteId), false)) {
                it.activityItems
            }.let { result ->
                // Activities that match the remote id are moved to the top of the list.
                when (result) {
                    is LoadResult.Success -> {
                        // populateMissingChildren recurses only after it has fetched something.
                        // The inner loop therefore still checks the direct replies of comments
                        // whose own child count already matched. Each incomplete comment costs one
                        // request, and the requests run one after another.
                        for (item in result.value) {
                            for (comment in item.comments) {
                                populateMissingChildren(comment, itemRemoteId)
                                for (child in comment.children) {
                                    populateMissingChildren(child, itemRemoteId)
                                }
                            }
                        }

                        // Matching items are inserted at the growing root index, so they keep
                        // their relative order. For example [A, X1, B, X2], where X1 and X2 match,
                        // becomes [X1, X2, A, B].
                        val accumulator = mutableListOf<ActivityItem>()
                        var root = 0
                        for (item in result.value) {
                            if (item.itemId == itemRemoteId) {
                                accumulator.add(root, item)
                                root++
                            } else {
                                accumulator += item
                            }
                        }

                        // The set drops duplicate ids. It always contains the item's own id, plus
                        // every user id starting with "activity".
                        val activities = buildSet {
                            add(itemRemoteId)
                            for (item in accumulator) {
                                addAll(item.userIds.filter { id -> id.startsWith("activity") })
                            }
                        }
                        activityRepository.fetchActivity(activities)

                        Pair(accumulator, null)
                    }

                    is LoadResult.Failure -> Pair(null, result.message)
                }
            }
        }

    /**
     * Loads one page of up to 25 comment items in the given sort order, without filling in missing
     * replies. Its activity refresh is seeded with the forum id rather than the item id.
     */
    private suspend fun fetchComments(
        itemRemoteId: String,
        sortOrder: String,
        itemForumRemoteId: String
    ): Pair<List<ActivityItem>?, String?> =
        withContext(Dispatchers.IO) {
            mapResult(
                flapService.fetchComments(
                    listOf(itemRemoteId),
                    25,
                    sortOrder
                )
            ) {
                it.activityItems
            }.let { result ->
                // Activities that match the remote id are moved to the top of the list.
                when (result) {
                    is LoadResult.Success -> {
                        // Uses the same stable move of matching items to the front as
                        // fetchCommentary.
                        val accumulator = mutableListOf<ActivityItem>()
                        var root = 0
                        for (item in result.value) {
                            if (item.itemId == itemRemoteId) {
                                accumulator.add(root, item)
                                root++
                            } else {
                                accumulator += item
                            }
                        }

                        val activities = buildSet {
                            add(itemForumRemoteId)
                            for (item in accumulator) {
                                addAll(item.userIds.filter { id -> id.startsWith("activity") })
                            }
                        }
                        activityRepository.fetchActivity(activities)

                        Pair(accumulator, null)
                    }

                    is LoadResult.Failure -> Pair(null, result.message)
                }
            }
        }

    /**
     * Counts as success only when the call succeeded and the payload's success flag is true. Only
     * the first CommentaryResultItem is kept, because a single social id is requested. A Failure
     * state carries the server's result when there is one, or else a new FlapResult with success
     * false.
     */
    private suspend fun fetchFlips(
        commentItem: CommentItem
    ): Pair<CommentaryResultItem?, CommentActionState> {
        return when (val response = flapService.fetchFlips(listOf(commentItem.socialId))) {
            is ApiResult.Success -> {
                if (response.asSuccess()?.success == true) {
                    // The cast assumes the success value is a CommentaryResult.
                    val items = (response.value as CommentaryResult).items
                    items?.firstOrNull() to CommentActionState.Success
                } else {
                    null to CommentActionState.Failure(
                        response.asSuccess() ?: FlapResult().apply { success = false }
                    )
                }
            }

            is ApiResult.Failure -> {
                null to CommentActionState.Failure(response.asSuccess() ?: FlapResult().apply {
                    success = false
                })
            }
        }
    }

    /**
     * Mirrors fetchFlips for likes, with the same success check, the same use of the first item
     * only and the same failure payload.
     */
    private suspend fun fetchLikes(
        commentItem: CommentItem
    ): Pair<CommentaryResultItem?, CommentActionState> {
        return when (val response = flapService.fetchLikes(listOf(commentItem.socialId))) {
            is ApiResult.Success -> {
                if (response.asSuccess()?.success == true) {
                    val items = (response.value as CommentaryResult).items
                    items?.firstOrNull() to CommentActionState.Success
                } else {
                    null to CommentActionState.Failure(
                        response.asSuccess() ?: FlapResult().apply { success = false }
                    )
                }

            }

            is ApiResult.Failure -> {
                null to CommentActionState.Failure(response.asSuccess() ?: FlapResult().apply {
                    success = false
                })
            }
        }
    }

    /**
     * Mutates comment.children in place and returns the same comment. It fetches only when replies
     * are expected but the loaded count differs; for example, a childCount of 5 with 2 loaded
     * triggers a fetch, while 0 or an equal count does nothing. A failed fetch leaves the children
     * unchanged and reports nothing.
     */
    private suspend fun populateMissingChildren(
        comment: ActivityComment,
        itemRemoteId: String
    ): ActivityComment {
        if (comment.childCount > 0 && comment.children.size != comment.childCount) {
            withContext(Dispatchers.IO) {
                mapResult(
                    flapService.fetchComments(
                        listOf(itemRemoteId),
                        parentCommentId = comment.id
                    )
                ) {
                    it.activityItems
                }.let { result ->
                    if (result is LoadResult.Success) {
                        // Only the first returned item is used; comments on any later items are
                        // ignored.
                        val item = result.value.firstOrNull()
                        item?.let {
                            // Only the first returned item's comments are appended, and replies
                            // already present among the existing children are skipped by id.
                            comment.children += item.comments.filter { fetched ->
                                comment.children.none { it.id == fetched.id }
                            }
                        }
                        // Every child is revisited after a fetch, so nested replies with missing
                        // children each trigger their own request. The depth is bounded only by
                        // the data returned.
                        for (child in comment.children) {
                            populateMissingChildren(child, itemRemoteId)
                        }
                    }
                }
            }
        }

        return comment
    }

    /**
     * Builds a JSON object with a commentsFailure root holding the extras, an optional flapError
     * and an optional commentItem. It sends that object to crashLogger along with an exception
     * named by cause. Any exception thrown while building the payload is reported only when
     * DisplayUtils.isDebug is true; otherwise it is dropped.
     */
    private fun logCommentsFailure(
        cause: String,
        throwable: Throwable? = null,
        commentItem: CommentItem? = null,
        flapResult: FlapResult? = null,
        extraMessages: Map<String, String> = emptyMap()
    ) {
        try {
            val message = buildJsonObject {
                putJsonObject("commentsFailure") {
                    putJsonObject("extras") {
                        for ((key, value) in extraMessages) {
                            put(key, JsonPrimitive(value))
                        }
                    }

                    if (flapResult != null) {
                        putJsonObject("flapError") {
                            put("message", JsonPrimitive(flapResult.message))
                            put("errorMessage", JsonPrimitive(flapResult.errorMessage))
                            put("code", JsonPrimitive(flapResult.code.toString()))
                        }
                    }

                    if (commentItem != null) {
                        putJsonObject("commentItem") {
                            // The encoded item is keyed by its social id, inside the commentItem
                            // object.
                            put(commentItem.socialId, defaultJson.encodeToJsonElement(commentItem))
                        }
                    }
                }
            }.toString()

            // Network failures get a suffix on the cause. For example,
            // "CommentsFailure:addCommentError" becomes
            // "CommentsFailure:addCommentError:NetworkException".
            val errorMessage = cause + if (throwable != null && isNetworkException(throwable)) {
                ":NetworkException"
            } else {
                ""
            }
            // The original throwable becomes the cause of the logged IllegalStateException, so its
            // stack stays attached.
            crashLogger.log(IllegalStateException(errorMessage, throwable), message)
        } catch (e: Exception) {
            if (DisplayUtils.isDebug) {
                crashLogger.log(
                    e,
                    "unexpected parsing error in logging comments failure"
                )
            }
        }
    }

    /**
     * Null entries are dropped and the rest are mapped to Commentary. A failed load gives an empty
     * list, and the state from fetchFlips is passed through unchanged.
     */
    suspend fun getFlips(
        currentCommentItem: CommentItem
    ): Pair<List<Commentary>, CommentActionState> {
        val result = fetchFlips(currentCommentItem)
        val flips = result.first?.commentary
            ?.filterNotNull()
            ?.map(CommentaryMapper::toCommentary)
            ?.filter { commentary ->
                // Keep only flips that link to a magazine section.
                commentary.sectionLinks?.findMagazineSectionLink() != null
            }.orEmpty()
        return flips to result.second
    }

    /**
     * Same as getFlips, but without the magazine-link filter, so every non-null like is kept.
     */
    suspend fun getLikes(
        currentCommentItem: CommentItem
    ): Pair<List<Commentary>, CommentActionState> {
        val result = fetchLikes(currentCommentItem)
        val likes = result.first?.commentary
            ?.filterNotNull()
            ?.map(CommentaryMapper::toCommentary)
            .orEmpty()
        return likes to result.second
    }

    /**
     * Loads a page of comment threads for the given item.
     */
    suspend fun loadCommentaryThread(
        commentaryThreadId: String,
        commentSortOrder: String,
        itemForumRemoteId: String
    ): Pair<List<CommentNode>, CommentActionState> {
        // A failed load has no items, so the failure message is wrapped in a CommentaryResult with
        // success false to serve as the Failure payload.
        val result = fetchComments(commentaryThreadId, commentSortOrder, itemForumRemoteId)
        val items = result.first

        // Items are null only when the load failed; an empty success still returns Success with an
        // empty list.
        return if (items != null) {
            items.map(::toCommentaryThread) to CommentActionState.Success
        } else {
            emptyList<CommentNode>() to CommentActionState.Failure(
                CommentaryResult().apply {
                    success = false
                    message = result.second
                }
            )
        }
    }

    /**
     * Reloads the comment threads for the given item, including missing replies.
     */
    suspend fun refreshCommentaryThread(
        itemRemoteId: String
    ): Pair<List<CommentNode>, CommentActionState> {
        // Goes through fetchCommentary, so missing replies are filled in before the threads are
        // built.
        val result = fetchCommentary(itemRemoteId)
        val items = result.first

        return if (items != null) {
            items.map(::toCommentaryThread) to CommentActionState.Success
        } else {
            emptyList<CommentNode>() to CommentActionState.Failure(
                CommentaryResult().apply {
                    success = false
                    message = result.second
                }
            )
        }
    }

    /**
     * Drops comments whose author is muted or that are marked hidden; a null isHidden keeps the
     * comment. The surviving comments are assembled by CommentTreeUtils into a CommentNode. The
     * count comes from activityRepository when the item has a commentsPageKey. Otherwise it falls
     * back to the size of the built list, so three entries give 3.
     */
    private fun toCommentaryThread(activityItem: ActivityItem): CommentNode {
        val mutedAuthors = getMutedAuthorsFunction()
        val comments = activityItem
            .comments
            .map(CommentaryMapper::toCommentaryFromRecord)
            .filter {
                // The muted list is read once per item, above, rather than once for each comment.
                if (mutedAuthors.contains(it.userId) || it.isHidden == true) {
                    if (TaggedLogger.isEnabled) {
                        Log.d(log.tag, "[toCommentaryThread] filtered out comment: ${it.id}")
                    }

                    false
                } else {
                    true
                }
            }

        val list = CommentTreeUtils.build(comments, activityItem.itemId)
        val datum = CommentNode(
            id = activityItem.itemId,
            commentSortOrder = activityItem.commentsPageKey,
            list = list,
            count = activityItem.commentsPageKey?.let {
                activityRepository.getActivityCount(
                    activityItem.itemId
                )
            } ?: list.size,
            hasMoreItems = CommentTreeUtils.hasMoreComments(list)
        )
        // The whole node is logged only when TaggedLogger is enabled, which avoids building the
        // string otherwise.
        if (TaggedLogger.isEnabled) {
            Log.d(log.tag, "[toCommentaryThread]\n$datum")
        }

        return datum
    }

    /**
     * Reports a comment under the item's social id. The section falls back to sectionRemoteId when
     * no report section is set. The comment author's user id is sent only for "flipboard" comments
     * and is null for any other service. Failures become a FlapResult with success false.
     */
    suspend fun flagComment(
        commentItem: CommentItem,
        commentary: Commentary
    ): FlapResult = withContext(Dispatchers.IO) {
        val socialID = commentItem.socialId
        val sectionId = commentItem.sectionIdToReportWhenFlagged
            ?: commentItem.sectionRemoteId

        val toFlagCommentServiceUserId = when (commentary.service) {
            "flipboard" -> commentary.userId
            else -> null
        }

        val response = flapService.reportComment(
            socialID,
            sectionId,
            commentary.sourceURL,
            "reportComment",
            commentary.id,
            toFlagCommentServiceUserId
        )
        // The success value is cast to FlapResult; any other type would throw here.
        when (response) {
            is ApiResult.Success -> response.value as FlapResult
            is ApiResult.Failure -> {
                FlapResult().apply {
                    success = false
                    errorMessage = response.error?.message
                }
            }
        }
    }
}
