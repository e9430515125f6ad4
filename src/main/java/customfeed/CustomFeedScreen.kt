/*
 * Names the five screens the custom feed flow can show.
 */
package customfeed

enum class CustomFeedScreen {
    Landing,
    ReviewSources,
    AddSources,
    ReviewFilters,
    AddFilters
}
