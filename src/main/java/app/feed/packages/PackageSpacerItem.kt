package app.feed.packages

import android.view.View
import app.feed.packages.SectionFeedAdapter.Companion.ViewType

/**
 * A row that keeps the place of a view laid out elsewhere (a cell floated over the list): its
 * holder is an empty view of the cell view's outer size. [layoutInfo] names the cell and the
 * position that it is anchored to.
 */
class PackageSpacerItem(val layoutInfo: LayoutInfo) : PackageItem(
    viewType = ViewType.PACKAGE_SPACER,
    isAuxiliaryItem = true,
    affectsDecorations = false
) {
    /** The view that the spacer stands in for. */
    class Cell(val view: View)

    /** The adapter position that the cell belongs to. */
    class Anchor(val position: Int)

    class LayoutInfo(val cell: Cell, val anchor: Anchor)
}

/** The spacer row under the name the adapter's decorations use. */
typealias PackageSpacerViewHolderItem = PackageSpacerItem
