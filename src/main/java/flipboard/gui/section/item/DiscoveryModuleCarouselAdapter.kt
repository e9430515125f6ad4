/*
 * ListAdapter diffs each submitted list off the main thread using ItemDiff and creates one tall
 * tile view per row, sized by tileType. The section must be non-null when a holder is created, not
 * when the adapter is built.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The tiles of a discovery module carousel: one tile per child item of the module, bound by a
 * [DiscoveryCarouselViewHolder]. Standard tiles are square (as wide as the carousel is high); tall
 * tiles take the width of their content.
 */
class DiscoveryModuleCarouselAdapter(
    private val tileType: TileType,
    private val section: Section?
) : ListAdapter<FeedItem, DiscoveryCarouselViewHolder>(ItemDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveryCarouselViewHolder {
        val tile = TallDiscoveryCarouselItemView(parent.context)
        tile.layoutParams = when (tileType) {
            TileType.STANDARD_SQUARE -> {
                // The square side is the carousel's inner height: a 200 px parent with 10 px
                // padding top and bottom gives 180 px tiles. Before layout the height is 0, so the
                // width falls back to wrap_content.
                val side = parent.height - parent.paddingTop - parent.paddingBottom
                RecyclerView.LayoutParams(if (side > 0) side else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            TileType.TALL -> RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // The module binds its section before it builds the adapter.
        return DiscoveryCarouselViewHolder(tile, checkNotNull(section) { "discovery module carousel without a section" })
    }

    override fun onBindViewHolder(holder: DiscoveryCarouselViewHolder, position: Int) {
        holder.carousel.bind(getItem(position))
    }

    private object ItemDiff : DiffUtil.ItemCallback<FeedItem>() {
        /**
         * Items are the same when they are identical or share a non-null id; two distinct items
         * with null ids always count as different.
         */
        override fun areItemsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean =
            oldItem === newItem || (oldItem.id != null && oldItem.id == newItem.id)

        /**
         * Contents count as changed whenever the instance differs, so a replacement with an equal
         * id is rebound.
         */
        override fun areContentsTheSame(oldItem: FeedItem, newItem: FeedItem): Boolean = oldItem === newItem
    }
}
