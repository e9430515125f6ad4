/*
 * Base class for feed tiles. init gives every tile wrap-content width, match-parent height and a
 * rounded background, and clipToOutline clips children to that rounded outline. Subclasses must
 * assign the four lateinit views before reading them. tileItem and suggestedSection start as null.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

abstract class TileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Reading any of these before a subclass assigns them throws.
     */
    lateinit var imageView: FLMediaView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView

    var tileItem: FeedItem? = null
    var suggestedSection: Section? = null

    init {
        // Configure layout and background
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        background = AppCompatResources.getDrawable(context, R.drawable.round_corner_tile_background)
        clipToOutline = true
    }
}
