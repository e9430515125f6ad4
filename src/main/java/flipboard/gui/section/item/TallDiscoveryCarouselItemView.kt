/*
 * Inflates the tall discovery carousel layout into a TileView and points the inherited image,
 * title and two subtitle fields at its children.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import flipboard.core.R

class TallDiscoveryCarouselItemView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleRes: Int = 0
) : TileView(context, attrs, defStyleRes) {
    init {
        View.inflate(context, R.layout.tall_discovery_carousel_item, this)

        // These lookups come after inflation, so each id must exist in
        // tall_discovery_carousel_item for its field to be found.
        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
