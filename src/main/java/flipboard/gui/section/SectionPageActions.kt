/*
 * Adapts the section page's terms to the shared feed actions. Flip and share content is built from
 * the section and passed to `FeedActionsHandler`. Opening an item forwards to `openItem` with
 * renamed arguments. Leaving a magazine's contributors asks for confirmation first and reports the
 * outcome in a snackbar.
 */
package flipboard.gui.section

import android.view.View
import app.ads2.UiHelper
import app.feed.data.FeedItem2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlapApi2
import flipboard.service.FlipboardManager
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The actions a section page offers on its section as a whole, in the words the page uses: the
 * context is the page's [SectionNavParams], what is flipped or shared a [FlipInfo] or [NavTarget].
 */
typealias SectionActionContext = SectionNavParams

/** What can be flipped into a magazine from a section page. */
object FlipContent {
    /** The section itself. */
    @Suppress("FunctionName")
    fun ForSection(section: Section): FlipInfo = FlipInfo.SectionInfo(section)
}

/** What can be shared from a section page. */
object ShareContent {
    /** The section itself. */
    @Suppress("FunctionName")
    fun ForSection(section: Section): NavTarget = NavTarget.SectionNavTarget(section)
}

/** Opens the flip sheet for [content]. */
fun flipIntoMagazine(context: SectionNavParams, content: FlipInfo) = FeedActionsHandler.openFlip(context, content)

/** Opens the share sheet for [content]. */
fun share(context: SectionNavParams, content: NavTarget) = FeedActionsHandler.share(context, content)

/**
 * After the reader confirms, they stop contributing to the magazine [section]; a failure is
 * shown as a snackbar. Nothing happens when they are not among its contributors.
 */
fun removeSelfAsContributor(activity: FlipboardActivity, section: Section) {
    // Without a signed-in user id nothing happens.
    val userId = FlipboardManager.instance.user.uid ?: return
    // The reader's own contributor entry is found by user id and sent with the removal request.
    val self = section.contributors?.firstOrNull { it.userid == userId } ?: return
    // Cancel only dismisses the dialog; the removal runs only from the confirm button.
    MaterialAlertDialogBuilder(activity)
        .setTitle(R.string.action_sheet_remove_self_from_contributors)
        .setNegativeButton(R.string.cancel_button, null)
        .setPositiveButton(R.string.action_sheet_remove_self_from_contributors) { _, _ ->
            section.removeSelfAsContributor(section.feedSection.magazineTarget, self, object : FlapApi2.Callback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    // The section already dropped the reader from its contributors.
                    UiHelper.showSnackbar(activity.findViewById(android.R.id.content), activity, R.string.magazine_info_leave_contributors, Snackbar.LENGTH_SHORT)
                }

                override fun onFailure(message: String) {
                    // On failure, no snackbar is shown once the activity is finishing, since its
                    // content view is going away.
                    if (!activity.isFinishing) {
                        UiHelper.showSnackbar(activity.findViewById(android.R.id.content), activity, R.string.something_wrong_error_message, Snackbar.LENGTH_SHORT)
                    }
                }
            })
        }
        .show()
}

/**
 * [openItem] in the words of the section page: [isPreselected] for an item opened by itself (a
 * package's cover story), [sourceView] for the view it opens from.
 */
fun openItem(
    item: FeedItem2<FeedItem>,
    section: Section,
    activity: FlipboardActivity,
    isPreselected: Boolean,
    sourceView: View?,
    navFrom: String
) = openItem(item, section, activity = activity, wasPreselected = isPreselected, viewToAnimateFrom = sourceView, navFrom = navFrom)
