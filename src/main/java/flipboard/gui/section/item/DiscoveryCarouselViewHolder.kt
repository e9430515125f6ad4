/*
 * Wraps a tile view as a RecyclerView row and attaches a suggested-tile binder labeled with a
 * fixed discovery carousel source string.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView
import app.feed.packages.SuggestedTileBinder
import flipboard.service.Section

class DiscoveryCarouselViewHolder(
    tile: TileView,
    parentSection: Section
): RecyclerView.ViewHolder(tile) {
    val carousel = SuggestedTileBinder(
        tile,
        parentSection,
        "discovery_module_carousel",
    )
}
