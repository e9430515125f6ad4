/*
 * Carries out the profile menu's actions. Blocking and unblocking call the API on an IO thread and
 * set tocSection.isBlockingAuthor on the main thread, and only once the server answers; blocking
 * asks for confirmation first, unblocking does not. Muting only updates the local user at once,
 * and reporting sends the flag after confirmation and thanks the user without waiting for the
 * reply.
 */
package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.feed.text.UiUtils
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import dialog.AlertDialogBuilder
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** What the user can do about a profile (a person's section): open it on the web, block, report, mute. */
object ProfileActions {

    /** Opens [uri] (the profile's page) in the browser. */
    @JvmStatic
    fun openInBrowser(activity: Activity, uri: Uri) {
        // If no installed app handles the URI, only a warning is logged and nothing else happens.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            FlipLog.main.w(e) { "no app can open $uri" }
        }
    }

    /**
     * Blocks the owner of the profile [section] (after asking), or unblocks them when they are
     * blocked already; the profile's state follows once the server has done it.
     */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: Activity) {
        // A section with no profile user id has nobody to block, so nothing happens.
        val userId = section.profileUserId ?: return
        // A section without a service is treated as "flipboard".
        val service = section.service ?: "flipboard"
        val api = FlipboardManager.instance.contentService.api
        if (section.isBlocked) {
            // Runs without confirmation. On an error ApiSubscriber receives it, doOnNext never
            // runs, and the flag stays set.
            api.unblockUsers(listOf(userId), service)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { section.tocSection.isBlockingAuthor = false }
                .subscribe(ApiSubscriber())
            return
        }
        // Cancel does nothing; only the positive button calls blockUsers.
        AlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.block_user_alert_title, section.title))
            .setMessage(R.string.block_user_alert_message)
            .setNegativeButton(R.string.cancel_button, null)
            .setPositiveButton(R.string.block_user_confirm_button) { _, _ ->
                api.blockUsers(listOf(userId), service)
                    .subscribeOnIo()
                    .observeOnMain()
                    .doOnNext { section.tocSection.isBlockingAuthor = true }
                    .subscribe(ApiSubscriber())
            }
            .show()
    }

    /** Muting a person: their items are left out of the user's feeds. */
    @JvmStatic
    fun muteUser(activity: Activity, profileLink: FeedSectionLink) {
        // Takes effect at once, with no confirmation and no server round trip in this method; the
        // toast reuses the "done" label.
        FlipboardManager.instance.user.addMutedAuthor(profileLink)
        UiUtils.showShortToastRes(activity, R.string.done_button)
    }

    object Reporting {

        /** Reports the person [userId] (seen in [section]) for breaking the community guidelines, after asking. */
        @JvmStatic
        fun reportUser(activity: Activity, userId: String, username: String?, section: Section) {
            // The positive button reuses the dialog's title string as its label.
            AlertDialogBuilder(activity)
                .setTitleRes(R.string.report_inappropriate_title)
                .setMessage(R.string.report_author_alert_message)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.report_inappropriate_title) { _, _ ->
                    FlipboardManager.instance.contentService.api.flagUser(userId, section.sectionId)
                        .subscribeOnIo()
                        .subscribe(ApiSubscriber())
                    // Shown as soon as the request is started, without waiting for the server;
                    // flagUser runs without observeOnMain because nothing is done with the result
                    // on the UI.
                    UiUtils.showShortToastRes(activity, R.string.thank_you_feedback)
                }
                .show()
        }
    }
}
