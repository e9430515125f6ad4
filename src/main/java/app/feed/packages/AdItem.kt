/*
 * Ad rows of the feed: each carries its ad data, readable under two names, and a spacing surplus
 * that the ad view reads back to shrink its spacing.
 */
package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType

/** A row that shows an ad; [data] is what the ad view is built from. */
abstract class AdItem<T>(
    viewType: ViewType,
    val data: T,
    isAuxiliaryItem: Boolean = true,
    affectsDecorations: Boolean = true,
) : PackageItem(viewType, false, isAuxiliaryItem, affectsDecorations) {
    /** [data] under the name the feed's ad bookkeeping reads. */
    val item: T
        get() = data

    /**
     * How far past the required spacing the ad was placed, in feed items (0 when it sits right at
     * the minimum); the ad view uses it to shrink its spacing.
     */
    private var collapseSurplus = 0

    /**
     * Negative surpluses are stored as 0, so the getter never returns less than 0.
     */
    fun setCollapsePercent(surplus: Int) {
        collapseSurplus = surplus.coerceAtLeast(0)
    }

    fun getCollapsePercent(): Int = collapseSurplus
}
