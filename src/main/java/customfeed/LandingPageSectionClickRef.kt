package customfeed

/**
 * Forwards a click on an expandable landing page section to the view model, passing which section.
 */
internal class LandingPageSectionClickRef(private val receiver: CustomFeedViewModel) : (LandingPageExpandableSections) -> Unit {

    override fun invoke(sectionState: LandingPageExpandableSections) {
        invokeLandingPageSectionClick(sectionState)
    }

    fun invokeLandingPageSectionClick(sectionState: LandingPageExpandableSections) {
        receiver.onLandingPageExpandableSectionClick(sectionState)
    }
}
