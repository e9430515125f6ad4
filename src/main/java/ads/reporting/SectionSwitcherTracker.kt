/*
 * Shows a section's group members in a bottom sheet and submits the usage events for tapping the
 * section switcher and for editing. showMembersSheet pairs onBottomSheetOpened with
 * onBottomSheetClosed through the dismiss listener. It submits its events right after the sheet
 * opens.
 */
package ads.reporting

import android.content.DialogInterface
import app.usage.UsageEvents
import com.google.android.material.bottomsheet.BottomSheetDialog
import community.GroupContributorsView
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The group members sheet of a section and the usage events of the section switcher.
 */
object SectionSwitcherTracker {

private fun trackSwitcherTap(section: Section) {
    UsageEvents.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section).submit()
}

fun showMembersSheet(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheet = BottomSheetDialog(flipboardActivity)
    val displayHeight = flipboardActivity.contentView.height.toFloat()
    // The sheet first opens to two thirds of the activity's content height; for example, 1800 px
    // gives a peek of 1200.
    val cardViewHeightTest =  displayHeight * 2f / 3f
    bottomSheet.behavior.peekHeight = cardViewHeightTest.toInt()
    bottomSheet.setContentView(GroupContributorsView(flipboardActivity, section).getView())
    bottomSheet.setOnDismissListener { onSheetDismissed(flipboardActivity, it) }
    bottomSheet.show()
    flipboardActivity.onBottomSheetOpened(false, false)
    // One tap submits two events: the switcher tap and a click with method view_all_members.
    trackSwitcherTap(section)
    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.method, "view_all_members")
    event.set(UsageEvent.CommonEventData.type, section.sectionType)
    event.set(UsageEvent.CommonEventData.section_id, section.sectionId)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.submit()
}

fun trackEditTap(section: Section, navFrom: String, subsections: List<TopicInfo>? = null) {
    val eventAction: UsageEvent.EventAction = UsageEvent.EventAction.tap_edit
    val category: UsageEvent.EventCategory = UsageEvent.EventCategory.magazine
    val event = UsageEvents.createSectionEvent(category, eventAction, section)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)

    // Subsections set target_id to their remote ids joined by commas. An empty list gives an empty
    // string, and null leaves it unset.
    if (subsections != null) {
        event.set(UsageEvent.CommonEventData.target_id, subsections.joinToString(",") { it.remoteid })
    }

    event.submit()
}

private fun onSheetDismissed(activity: FlipboardActivity, dialogInterface: DialogInterface) {
    activity.onBottomSheetClosed()
}
}
