/*
 * Holds four plain fields behind the TocModel getters and setters, with no checks or
 * notifications. Callers set values and read them back, and the rearrange flag is derived from two
 * of the fields.
 */
package app.drawer

/**
 * The table of contents' filter, sort and rearrange state, kept by the screens that show a
 * [TocController] (the home carousel's and the tablet's view models delegate to it).
 */
class TocModelState : TocController.TocModel {
    /**
     * Starts with no text filter, all categories, the user's order and every tile shown, so
     * rearranging is enabled at first.
     */
    private var filterText: CharSequence = ""
    private var filterCategory: TocController.FilterCategory = TocController.FilterCategory.ALL
    private var sortOrder: TocController.SortOrder = TocController.SortOrder.USER_DEFINED
    private var isShowingAll = true

    override fun getFilterText(): CharSequence = filterText

    override fun setFilterText(filterText: CharSequence) {
        this.filterText = filterText
    }

    override fun getSortOrder(): TocController.SortOrder = sortOrder

    override fun setSortOrder(sortOrder: TocController.SortOrder) {
        this.sortOrder = sortOrder
    }

    override fun getFilterCategory(): TocController.FilterCategory = filterCategory

    override fun setFilterCategory(filterCategory: TocController.FilterCategory) {
        this.filterCategory = filterCategory
    }

    /**
     * Feeds only isRearrangeEnabled; the flag has no getter.
     */
    override fun setShowingAll(showingAll: Boolean) {
        isShowingAll = showingAll
    }

    /** Tiles can be dragged only while all of them show, in the user's own order. */
    override fun isRearrangeEnabled(): Boolean = isShowingAll && sortOrder == TocController.SortOrder.USER_DEFINED
}
