/*
 * Holds at most one placeholder row. setLoadingItem replaces it, or clears it when given null, and
 * loadingItem returns whatever was last set.
 */
package sections

import flipboard.history.ViewHistoryEntity

/**
 * The placeholder row of a paged list while its next page loads. The history list pages through
 * Paging's own load states and adds no such row, so the holder starts (and stays) empty unless a
 * placeholder is set.
 */
class LoadingItemHolder {
    private var placeholder: ViewHistoryEntity? = null

    fun setLoadingItem(item: ViewHistoryEntity?) {
        placeholder = item
    }

    /** The placeholder row shown at the end of the list, or null when none is shown. */
    fun loadingItem(): ViewHistoryEntity? = placeholder
}
