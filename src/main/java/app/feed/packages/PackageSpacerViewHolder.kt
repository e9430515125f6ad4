package app.feed.packages

import android.view.View
import android.view.ViewGroup
import flipboard.gui.IndexProvider
import flipboard.gui.MarginViewGroup
import flipboard.service.Section

// Empty view that takes the outer width and height of the view given by its layout info.
class PackageSpacerViewHolder(parent: ViewGroup): PackageItemViewHolder(View(parent.context)), IndexProvider {

    /**
     * Set on every bind; read by getIndex, so getIndex must not run before the first bind.
     */
    lateinit var item: PackageSpacerItem

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as PackageSpacerItem
        with(itemView) {
            val info = item.layoutInfo.cell.view
            // Replaces the layout params on each bind so a recycled spacer takes the new cell's
            // outer size.
            layoutParams = ViewGroup.LayoutParams(
                MarginViewGroup.TextMeasurer.outerWidth(info),
                MarginViewGroup.TextMeasurer.outerHeight(info))
        }
    }

    /**
     * Reports the anchor position of the layout cell this spacer stands in for.
     */
    override val index: Int get() = item.layoutInfo.anchor.position
}
