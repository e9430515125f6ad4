/*
 * Draws one home row of section links as a horizontal LinearLayout that is rebuilt on every bind;
 * subclasses only choose which list of links the item carries and whether titles show. Width is
 * shared through layout weights: each cell has weight 1 against a weight sum of at least
 * CELLS_PER_ROW, so all the links of one item sit in this single row.
 */
package app.tv.home

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader

/**
 * A row of section links side by side, each cell an image with an optional title under it. A
 * tap on a cell opens its section through the home listener. Cells share the row's width evenly,
 * so a short last row keeps the cell size of the full rows above it.
 */
abstract class SectionLinkGridViewHolder(
    parent: ViewGroup,
    private val eventHandler: TvHomeView.TvHomeListener,
    private val showTitles: Boolean,
) : HomeViewHolder(LinearLayout(parent.context).apply {
    orientation = LinearLayout.HORIZONTAL
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}) {

    private val row = itemView as LinearLayout
    private val density = parent.resources.displayMetrics.density

    /** The links of [item], in the order they are shown. */
    abstract fun sectionLinksOf(item: HomeItem): List<ValidSectionLink>

    override fun bind(item: HomeItem) {
        val links = sectionLinksOf(item)
        // Holders are reused, so the cells of the previous item must go before new ones are added.
        row.removeAllViews()
        // Example: 2 links give a sum of 4, so each cell takes a quarter and half the row stays
        // empty; 6 links give 6, so each takes a sixth and the cells shrink.
        row.weightSum = maxOf(links.size, CELLS_PER_ROW).toFloat()
        links.forEach { link -> row.addView(createCell(link)) }
    }

    private fun createCell(link: ValidSectionLink): View {
        val context = row.context
        val padding = (CELL_PADDING_DP * density).toInt()
        val cell = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
            // Zero width with weight 1 lets the weight sum alone set the cell width.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            isFocusable = true
            setOnClickListener { eventHandler.onSectionLinkClick(link) }
        }
        // Dp to pixels, truncated: 72 dp at density 2.75 gives 198 px.
        val imageSize = (IMAGE_SIZE_DP * density).toInt()
        val imageView = FLMediaView(context).apply {
            layoutParams = LinearLayout.LayoutParams(imageSize, imageSize)
        }
        cell.addView(imageView)
        if (link.image != null) {
            ImageLoader.with(context).load(link.image).into(imageView)
        } else {
            // INVISIBLE rather than GONE keeps the image's space, so the title lines up with the
            // titles of cells that have an image.
            imageView.visibility = View.INVISIBLE
        }
        if (showTitles) {
            cell.addView(TextView(context).apply {
                text = link.title
                maxLines = 2
                gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        return cell
    }

    private companion object {
        const val CELLS_PER_ROW = 4
        const val CELL_PADDING_DP = 8
        const val IMAGE_SIZE_DP = 72
    }
}

/** The publishers' logos: the links of a [PublisherGridItem], shown without titles. */
class PublisherGridViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) :
    SectionLinkGridViewHolder(parent, eventHandler, showTitles = false) {
    /**
     * Throws ClassCastException if the adapter binds any other item type here.
     */
    override fun sectionLinksOf(item: HomeItem) = (item as PublisherGridItem).sectionLinks
}

/** The categories: the links of a [SectionGridItem], each with its title. */
class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) :
    SectionLinkGridViewHolder(parent, eventHandler, showTitles = true) {
    override fun sectionLinksOf(item: HomeItem) = (item as SectionGridItem).sectionLinks
}
