package helpers

import ads.reporting.submitSectionUsage
import flipboard.model.TocSection

/** Usage events of boards. */
object BoardUsage {
    /** A board [board] was created ([success] 1) or its creation failed (0), of kind [type]. */
    @JvmStatic
    fun trackBoardCreated(type: String, success: Int, navFrom: String?, board: TocSection?) =
        submitSectionUsage(type, success, navFrom, board)
}
