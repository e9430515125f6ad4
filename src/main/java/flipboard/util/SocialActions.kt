/*
 * Handles the social actions a reader takes against another user's profile. Muting is handed to
 * the current user object. Blocking and flagging become user-service requests that run off the
 * main thread. A block toggle reads the block state from the section, sends the opposite request,
 * and writes the new state back into the section's TOC entry only when the request emits a result.
 * Flagging sends nothing until the reader confirms in a dialog. Any failure in either request
 * shows the same short error toast, and an ApiSubscriber ends each chain.
 */
package flipboard.util

import app.feed.text.UiUtils
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** What a reader can do about another user from that user's profile page. */
object SocialActions {

    /** Hides the user's items from the reader's feeds (their items become hidden rows). */
    fun muteUser(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        // The profile link is passed as it is to the user's muteAuthor. There is no request,
        // callback or error handling at this level.
        FlipboardManager.instance.user.muteAuthor(profileSectionLink)
    }

    /**
     * Blocks the author of the profile [section], or unblocks them when they are blocked; the
     * section keeps the new state once the server agreed. A failure is shown as a toast.
     */
    fun toggleBlockUser(section: Section, activity: FlipboardActivity) {
        // Without an author id there is nobody to block, so the method returns at once with no
        // request and no toast.
        val authorId = section.authorId() ?: return
        // A section with no service falls back to a fixed default service name.
        val service = section.service ?: "flipboard"
        // The wanted state is the inverse of the current one. An already blocked section gets
        // unblockUsers, and any other section gets blockUsers.
        val blocking = !section.isBlocked
        val api = FlipboardManager.instance.contentService.userService
        val request = if (blocking) {
            api.blockUsers(listOf(authorId), service)
        } else {
            api.unblockUsers(listOf(authorId), service)
        }
        // isBlockingAuthor is set only in doOnNext, so a failed request leaves the section's state
        // unchanged. Both callbacks come after observeOnMain, so the state write and the toast
        // happen on the scheduler that call delivers to.
        request
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { section.tocSection.isBlockingAuthor = blocking }
            .doOnError { UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message) }
            .subscribe(ApiSubscriber())
    }

    /**
     * Groups the report action apart from the block and mute actions.
     */
    object Reports {
        /**
         * After the reader confirms, reports the user [authorId] ([authorUsername]) of [section]
         * as inappropriate.
         */
        fun flagInappropriate(activity: FlipboardActivity, authorId: String, authorUsername: String?, section: Section) {
            // The dialog message is the username, or the section title when the username is null.
            // Cancel has no listener, so it only dismisses the dialog. The flag request is built
            // and subscribed only inside the positive button's handler.
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.flag_inappropriate)
                .setMessage(authorUsername ?: section.title)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.flag_inappropriate) { _, _ ->
                    FlipboardManager.instance.contentService.userService.flagUser(authorId, section.sectionId)
                        .subscribeOnIo()
                        .observeOnMain()
                        .doOnError { UiUtils.showShortToastRes(activity, R.string.something_wrong_error_message) }
                        .subscribe(ApiSubscriber())
                }
                .show()
        }
    }
}
