/*
 * Follow-up step after the board sheet closes: either stay on the current screen or jump to the
 * home carousel.
 */
package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section

/**
 * Where the user goes once the board (personalize) sheet of a section is closed.
 */
object BoardCreationNavigator {
    /**
     * When the sheet was closed with done and the section is now a board, the home carousel
     * opens on that board, so the user sees the feed they just made; otherwise nothing happens.
     */
    @JvmStatic
    fun navigateAfterBoardCreated(activity: FlipboardActivity, section: Section, navFrom: String, created: Boolean) {
        // Both conditions are required. A sheet closed without done, or a section that still has
        // no board id, leaves the user where they are.
        if (!created || section.boardId == null) {
            return
        }
        // The carousel is aimed at the section's remoteId, not its boardId.
        activity.startActivity(
            HomeCarouselActivity.buildIntent(activity, navFrom, HomeCarouselActivity.Action.SectionAction(section.remoteId))
        )
    }
}
