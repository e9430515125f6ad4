/*
 * Passes the clicked section's state to the view model's selectSection, so a (SectionState) ->
 * Unit callback drives section selection.
 */
package customfeed

internal class LandingPageSectionClickRef(private val receiver: CustomFeedViewModel) : (SectionState) -> Unit {

    override fun invoke(sectionState: SectionState) {
        invokeLandingPageSectionClick(sectionState)
    }

    fun invokeLandingPageSectionClick(sectionState: SectionState) {
        receiver.selectSection(sectionState)
    }
}
