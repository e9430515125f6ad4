package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.Section

/** Where the user goes once the personalize sheet for a section has closed. */
object BoardCreationNavigator {

    /**
     * When a board was made for [section] ([created]), the home carousel opens on it; otherwise
     * the user stays where they are.
     */
    @JvmStatic
    fun navigateAfterBoardCreated(activity: FlipboardActivity, section: Section, navFrom: String, created: Boolean) {
        if (!created) return
        val action = HomeCarouselActivity.Action.SectionAction(section.remoteId)
        activity.startActivity(HomeCarouselActivity.createIntentWithAction(activity, navFrom, action))
    }
}
