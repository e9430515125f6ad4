package app.feed.packages

import app.feed.packages.SectionFeedAdapter.Companion.ViewType

/**
 * One row of a section's package feed, shown by the view holder of its [viewType].
 *
 * [includePackageChild] tells that the row stands for the items of a package inside it (a
 * carousel of them); [isAuxiliaryItem] marks rows that are not stories of the feed (headers,
 * action rows, recommendation cards); [affectsDecorations] tells whether the row takes part in the
 * dividers drawn between rows. [parentItem] is the row that this one belongs to, if any.
 */
abstract class PackageItem(
    val viewType: ViewType,
    val includePackageChild: Boolean = false,
    val isAuxiliaryItem: Boolean = false,
    val affectsDecorations: Boolean = true,
    val parentItem: PackageItem? = null,
) {
    /** Whether the reader can select the row (rows that hold selection state). */
    open fun isSelectable(): Boolean = this is Selectable

    /** Whether a divider may be drawn above the row. */
    open fun allowsDividerBefore(): Boolean = affectsDecorations

    /** Whether a divider may be drawn below the row. */
    open fun allowsDividerAfter(): Boolean = affectsDecorations
}
