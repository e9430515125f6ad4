/*
 * Landing page section modes. LandingPageUiState starts at Default.
 */
package customfeed

enum class SectionState {
    Default,
    EditTitle,
    Sources,
    Filters,
}
