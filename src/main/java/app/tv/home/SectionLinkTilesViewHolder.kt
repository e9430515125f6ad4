package app.tv.home

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.util.ImageLoader

/**
 * A row of [columns] equal tiles, one per section link: the link's image with its title over it.
 * Tapping a tile opens the link.
 */
abstract class SectionLinkTilesViewHolder(
    parent: ViewGroup,
    private val eventHandler: TvHomeView.TvHomeListener,
    private val columns: Int,
    tileHeightDp: Float,
) : HomeViewHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.HORIZONTAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {
    private val tiles: List<Tile>

    private class Tile(val root: FrameLayout, val image: ImageView, val title: TextView)

    init {
        val row = itemView as LinearLayout
        val metrics = parent.resources.displayMetrics
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tileHeightDp, metrics).toInt()
        val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, metrics).toInt()
        tiles = List(columns) {
            val image = ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val title = TextView(parent.context).apply {
                gravity = Gravity.BOTTOM or Gravity.START
                setPadding(margin * 2, margin * 2, margin * 2, margin * 2)
            }
            val root = FrameLayout(parent.context).apply {
                addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            row.addView(root, LinearLayout.LayoutParams(0, height, 1f).apply { setMargins(margin, margin, margin, margin) })
            Tile(root, image, title)
        }
    }

    /** Shows [sectionLinks] in the tiles; tiles past the end of the row stay empty but keep their place. */
    protected fun bindLinks(sectionLinks: List<ValidSectionLink>) {
        for ((index, tile) in tiles.withIndex()) {
            val link = sectionLinks.getOrNull(index)
            if (link == null) {
                tile.root.visibility = View.INVISIBLE
                tile.root.setOnClickListener(null)
                continue
            }
            tile.root.visibility = View.VISIBLE
            tile.title.text = link.title
            tile.image.setImageDrawable(null)
            link.image?.let { ImageLoader.with(itemView.context).load(it).into(tile.image) }
            tile.root.setOnClickListener { eventHandler.onSectionLinkClick(link) }
        }
    }
}

/** A row of three category tiles. */
class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) :
    SectionLinkTilesViewHolder(parent, eventHandler, 3, 120f) {
    override fun bind(item: HomeItem) = bindLinks((item as SectionGridItem).sectionLinks)
}

/** A row of four publisher tiles. */
class PublisherGridViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) :
    SectionLinkTilesViewHolder(parent, eventHandler, 4, 90f) {
    override fun bind(item: HomeItem) = bindLinks((item as PublisherGridItem).sectionLinks)
}
