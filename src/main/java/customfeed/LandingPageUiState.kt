/*
 * Landing page flags. isTitleAndSourcesReady holds only when both the title and the sources are
 * complete.
 */
package customfeed

data class LandingPageUiState(
    val titleComplete: Boolean = false,
    val hasSources: Boolean = false,
    val showLoading: Boolean = false,
    val feedFinished: Boolean = false,
    val expandableSectionState: SectionState = SectionState.Default
) {
    val isTitleAndSourcesReady: Boolean
        get() = titleComplete && hasSources
}
