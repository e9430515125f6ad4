/*
 * Shows storyboard sections as a vertical grid of tiles and passes a tapped tile's section to the
 * callback given at construction. The column count is fixed once in init from the available width.
 * The grid layout, its spacing decoration and the adapter are then set on the RecyclerView. The
 * adapter and its holders read the controller's own storyboards list, which setStoryboards
 * replaces as a whole. Each holder remembers the section it last bound so that its click can
 * report that section.
 */
package melsarix

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MagazineTileView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager

/**
 * The profile's storyboards page: a grid of the user's storyboards as tiles; tapping one calls
 * onStoryboardClick with it.
 */
class StoryboardsController(
    context: Context,
    private val onStoryboardClick: (TocSection) -> Unit
) {
    /**
     * The controller owns this list. setStoryboards copies the given list in, so later changes to
     * the caller's list don't reach the grid until the list is passed again.
     */
    private val storyboards = mutableListOf<TocSection>()
    private val columnCount: Int
    val view: RecyclerView = RecyclerView(context)

    init {
        val gridWidth = if (FlipboardManager.instance.isTabletMode) {
            context.resources.getDimensionPixelSize(R.dimen.profile_width)
        } else {
            context.resources.displayMetrics.widthPixels
        }
        // The width is divided by the minimum tile width and rounded down: 1080 px over 300 px
        // gives 3 columns. A width below one tile width gives 0, which is raised to 1 because
        // GridLayoutManager rejects a span count below 1.
        columnCount = (gridWidth / context.resources.getDimensionPixelSize(R.dimen.tile_min_width)).coerceAtLeast(1)
        view.layoutManager = GridLayoutManager(context, columnCount, GridLayoutManager.VERTICAL, false)
        view.addItemDecoration(GridSpacingItemDecoration2(context, columnCount))
        view.adapter = StoryboardsAdapter()
    }

    fun setStoryboards(list: List<TocSection>) {
        storyboards.clear()
        storyboards.addAll(list)
        // Every tile is rebound, since any part of the list may have changed.
        view.adapter?.notifyDataSetChanged()
    }

    fun scrollToTop() {
        view.smoothScrollToPosition(0)
    }

    private inner class StoryboardHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        private val tileView = itemView as MagazineTileView
        private var storyboard: TocSection? = null

        init {
            // The listener is set once per holder and reads storyboard at tap time. A recycled
            // holder therefore reports the section it shows now, and a tap before the first bind
            // does nothing.
            tileView.setOnClickListener { storyboard?.let(onStoryboardClick) }
        }

        fun bind(tocSection: TocSection, position: Int) {
            storyboard = tocSection
            // Tile colors cycle by position: with four colors, position 5 takes color 1.
            tileView.bindTocSection(tocSection, SectionMenuHelper.colors[position % SectionMenuHelper.colors.size])
        }
    }

    private inner class StoryboardsAdapter : RecyclerView.Adapter<StoryboardHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StoryboardHolder(parent)

        override fun onBindViewHolder(holder: StoryboardHolder, position: Int) {
            holder.bind(storyboards[position], position)
        }

        override fun getItemCount() = storyboards.size
    }
}
