/*
 * Shows a horizontally scrolling list of feed items with a title and an optional subtitle, and
 * reports which tiles are visible to the section's usage tracker. The constructor reads the tile
 * type and spacing from XML attributes, inflates the matching layout, and wires up item spacing,
 * center snapping and a scroll listener. bindContent fills a new adapter and schedules one
 * visibility report after the next layout. Later reports come when a scroll settles, but only
 * while setActive has marked the view active; setActive also switches carousel mode on or off in
 * the hosting activity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.CenterSnapHelper
import app.ads2.getFlipboardActivity
import app.feed.text.UiUtils
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.model.FeedItem

class DiscoveryModuleCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : DiscoveryModuleView(context, attrs, defStyleAttr) {

    private lateinit var carouselAdapter: DiscoveryModuleCarouselAdapter
    private val layoutResId: Int
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private val spacing: Int
    private val contentView: View
    private val tileSpacing: Int
    private val tileType: TileType
    private var items: List<FeedItem> = emptyList()
    private var active: Boolean = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DiscoveryModuleView, 0, 0)
        tileSpacing = typedArray.getDimensionPixelSize(
            R.styleable.DiscoveryModuleView_tileSpacing,
            context.resources.getDimensionPixelSize(R.dimen.spacing_8)
        )
        // The attribute is read as an index into TileType.entries; when the attribute is absent,
        // -1 comes back, and any index out of range also yields null and falls back to
        // STANDARD_SQUARE.
        tileType = TileType.entries.getOrNull(typedArray.getInt(
            R.styleable.DiscoveryModuleView_tileType, -1))
            ?: TileType.STANDARD_SQUARE
        // The typed array must be recycled only after every value has been read, because values
        // can't be read once it is recycled.
        typedArray.recycle()

        // Each branch must assign both spacing and layoutResId, because both are vals that the
        // rest of init reads.
        when (tileType) {
            TileType.STANDARD_SQUARE -> {
                spacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_12)
                layoutResId = R.layout.standard_square_discovery_module_carousel
            }
            TileType.TALL -> {
                spacing = context.resources.getDimensionPixelOffset(R.dimen.spacing_16)
                layoutResId = R.layout.tall_large_aspect_discovery_module_carousel
            }
        }
        // Inflating with this as root attaches the layout to the carousel and returns the carousel
        // itself, so contentView is this view.
        contentView = LayoutInflater.from(context).inflate(layoutResId, this)
        recyclerView = contentView.findViewById(R.id.discovery_module_recycler_view)
        titleView = contentView.findViewById(R.id.discovery_module_title_view)
        // This can be null when the inflated layout has no view with this id.
        subtitleView = contentView.findViewById(R.id.discovery_module_sub_title_view)

        recyclerView.addItemDecoration(
            SpacingItemDecoration(
                tileSpacing,
                spacing
            )
        )

        // After a fling, the snap helper settles the list so that a tile sits in the center.
        CenterSnapHelper().attachToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Reporting only at idle sends one report per gesture instead of one per scroll
                // frame, and the active check keeps inactive pages from reporting.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && active) {
                    trackVisibleItems()
                }
            }
        })
    }

    private fun trackVisibleItems() {
        section?.let { section ->
            sectionViewUsageTracker?.let { sectionUsageTracker ->
                (recyclerView.layoutManager as? LinearLayoutManager)?.let { linearLayoutManager ->
                    val viewCount = items.size
                    // An empty list leaves no range to clamp the visible positions to
                    if (viewCount == 0) return
                    // The layout manager returns -1 when nothing is laid out; clamping turns that
                    // into 0. With 5 items and -1 for both ends, the report covers items[0] only.
                    val firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition().coerceIn(0, viewCount - 1)
                    val lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition().coerceIn(0, viewCount - 1)
                    // subList's end index is exclusive, hence the +1 to include the last visible
                    // tile.
                    sectionUsageTracker.updateDiscoveryGridItems(
                        items.subList(firstVisiblePosition, lastVisiblePosition+1), feedItem, section, MODULE_CAROUSEL)
                }
            }
        }
    }

    /**
     * A new adapter is built on every bind with the current tile type and section.
     */
    override fun bindContent() {
        carouselAdapter = DiscoveryModuleCarouselAdapter(tileType, section)
        UiUtils.setTextOrHide(titleView, item.title)
        subtitleView?.let {
            UiUtils.setTextOrHide(it, item.subtitle)
        }

        // A null child list becomes empty, so the tracker sees no items and returns early.
        items = item.items ?: emptyList()
        // Each child gets this module's feed item as its parent group before the adapter shows it.
        items.forEach { item -> item.parentGroup = feedItem }
        carouselAdapter.submitList(items)
        recyclerView.adapter = carouselAdapter

        // The listener removes itself on its first call, so exactly one report follows each bind,
        // made after the RecyclerView has laid out tiles and visible positions exist.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        })
    }

    /**
     * The active flag is stored before the activity switches modes, so scroll reports start or
     * stop along with carousel mode.
     */
    override fun setActive(active: Boolean): Boolean {
        super.setActive(active)
        this.active = active
        if (active) {
            getFlipboardActivity(this).run {
                activateCarouselMode(false, false)
            }
        } else {
            getFlipboardActivity(this).deactivateCarouselMode()
        }
        return active
    }

    companion object {
        /**
         * Passed to the usage tracker with every visibility report from this carousel.
         */
        const val MODULE_CAROUSEL = "discovery_module_carousel"
    }
}
