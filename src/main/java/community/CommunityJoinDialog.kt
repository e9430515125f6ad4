/*
 * Offers joining a community section through an alert prompt and a bottom sheet, and logs usage
 * for each display and tap. The prompt's join button opens the same sheet that
 * `CommunityJoinButton` opens. The sheet gives `CommunityGroupJoinView` a callback that dismisses
 * the sheet and marks the section as a member. The callback then posts `SectionChanged` on
 * `Section.eventBus`, which attached join buttons repaint from, and posts a user refresh request.
 */
package community

import com.google.android.material.bottomsheet.BottomSheetDialog
import dialog.AlertDialogBuilder
import app.math.DisplayUtils
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent

object CommunityJoinDialog {
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        AlertDialogBuilder(activity)
            .setMessage(activity.getString(R.string.community_group_join_prompt_message, section.displayTitle))
            .setPositiveButton(R.string.community_group_join_button_text) { _, _ ->
                onJoinClicked(activity, section, navFrom)
            }
            .setNegativeButton(R.string.maybe_later) { _, _ ->
                onMaybeLaterClicked(section, navFrom)
            }
            .show()

        val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    private fun onJoinClicked(activity: FlipboardActivity, section: Section, navFrom: String) {
        // The sheet receives "join_group_prompt" as its source, while the click event below keeps
        // the caller's `navFrom`.
        showJoinSheet(activity, section, "join_group_prompt")

        val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.method, "tap_join")
        usage.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    private fun onMaybeLaterClicked(section: Section, navFrom: String) {
        val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.method, "tap_maybe_later")
        usage.set(UsageEvent.CommonEventData.type, "join_group_prompt")
        usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    fun showJoinSheet(activity: FlipboardActivity, section: Section, navFrom: String) {
        val bottomSheet = BottomSheetDialog(activity)
        // Calling this callback is what commits the join; the sheet is captured so `joinGroup` can
        // dismiss it.
        val onCloseListener: () -> Unit = { joinGroup(bottomSheet, section) }
        val joinView = CommunityGroupJoinView(activity, section, navFrom, onCloseListener)
        bottomSheet.setContentView(joinView.rootView)
        val behavior = bottomSheet.behavior
        behavior.peekHeight = DisplayUtils.getPeekHeight()
        bottomSheet.show()
    }

    private fun joinGroup(bottomSheet: BottomSheetDialog, section: Section) {
        bottomSheet.dismiss()

        // The flag is set before the event is posted, so listeners that read `communityInfo` see
        // true. This method itself sends no join request.
        section.communityInfo.isMember = true

        // `CommunityJoinButton` instances that are attached and showing the same section repaint
        // as joined from this event.
        Section.eventBus.post(Section.SectionEvent.SectionChanged(section))

        UserSession.post(UserRequest(FlipboardManager.instance.user))
    }
}
