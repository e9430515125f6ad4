package usage

import ads.reporting.submitMagazineVisibilityUsage
import ads.reporting.submitSectionUsage
import flipboard.model.TocSection
import flipboard.service.MagazineVisibility

/** Usage events of making boards and magazines. */
object UsageTracker {

    /** A board of kind [sectionType] was made ([componentState] 1); [section] is the new board. */
    @JvmStatic
    fun trackBoardCreated(sectionType: String, componentState: Int, navFrom: String?, section: TocSection?) =
        submitSectionUsage(sectionType, componentState, navFrom, section)

    /** Making a board of kind [sectionType] failed ([componentState] 0). */
    @JvmStatic
    fun trackBoardCreationFailed(sectionType: String, componentState: Int, navFrom: String?) =
        submitSectionUsage(sectionType, componentState, navFrom)

    /** A magazine of [visibility] was made ([success] 1) or could not be (0). */
    @JvmStatic
    fun trackMagazineCreation(
        visibility: MagazineVisibility,
        success: Int,
        navFrom: String?,
        descriptionLength: Int?,
        magazineId: String?,
        magazineName: String?,
    ) = submitMagazineVisibilityUsage(visibility, success, navFrom, descriptionLength, magazineId, magazineName)
}
