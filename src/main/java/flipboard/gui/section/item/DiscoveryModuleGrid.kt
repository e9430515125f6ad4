/*
 * Shows a titled grid of four suggested tiles bound from the feed item's child items. bindContent
 * pairs children with the tile views in order; zip stops at the shorter list, so any child past
 * the fourth is ignored, and with fewer children the remaining tiles are left as they were. Each
 * pair gets a new SuggestedTileBinder tagged with the grid's tracking location.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.feed.packages.SuggestedTileBinder
import app.feed.text.UiUtils
import flipboard.core.R

class DiscoveryModuleGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : DiscoveryModuleView(context, attrs, defStyleAttr) {

    private val contentView: View = LayoutInflater.from(context).inflate(R.layout.discovery_module_grid, this)
    private val titleView: TextView = contentView.findViewById(R.id.discovery_module_grid_title)
    private val tileViews: List<TileView> = listOf(
        contentView.findViewById(R.id.discovery_module_grid_tile_one),
        contentView.findViewById(R.id.discovery_module_grid_tile_two),
        contentView.findViewById(R.id.discovery_module_grid_tile_three),
        contentView.findViewById(R.id.discovery_module_grid_tile_four)
    )

    override fun bindContent() {
        UiUtils.setTextOrHide(titleView, item.title)
        // When the child list is null, no tile is bound and only the title is updated.
        feedItem.items?.let { items->
            items.zip(tileViews).forEach { (item, tileView) ->
                SuggestedTileBinder(tileView,
                    section,
                    DISCOVERY_MODULE_GRID_TRACKING_LOCATION
                ).bind(item)
            }
        }
    }

    companion object {
        private const val DISCOVERY_MODULE_GRID_TRACKING_LOCATION = "discovery_module_grid"
    }
}
