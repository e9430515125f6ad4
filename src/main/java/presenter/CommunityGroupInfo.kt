/*
 * Picks one of two info screens for a community group, depending on whether the reader is a
 * member.
 */
package presenter

import community.CommunityJoinDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionContentGuide
import flipboard.service.Section

/**
 * Shows what a community group is about: to someone who has not joined, the group's join sheet
 * (its description, members and the join button); to a member, the group's content guide.
 */
fun showCommunityGroupInfo(activity: FlipboardActivity, section: Section, navFrom: String) {
    // Membership is read from the section's meta at the moment of the call.
    if (section.meta.isMember) {
        SectionContentGuide(activity, section, navFrom = navFrom).show()
    } else {
        CommunityJoinDialog.showJoinSheet(activity, section, navFrom)
    }
}
