/*
 * Shows a horizontal, snapping carousel of recommended magazines under fixed header texts. init
 * configures the list once, while bind installs a fresh MagazineListAdapter for each item,
 * requests commentary for magazines that have a social id, and logs the franchise as shown.
 * Whenever scrolling settles, the listener reports the visible magazines to the usage tracker
 * under the franchise payload. That listener relies on followDiscoveryItem, so bind must have run
 * before the user can scroll.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import flipboard.core.R
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * View holder for recommended magazine carousel view.
 */
class MagazineRecCarouselViewHolder private constructor(
    itemView: View,
    private val usageTracker: SectionUsageTracker,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(itemView) {

    private val headerView: TextView = itemView.findViewById(R.id.magazine_rec_framing_header)
    private val subheaderView: TextView = itemView.findViewById(R.id.magazine_rec_framing_subheader)
    private val carouselView: RecyclerView = itemView.findViewById(R.id.magazine_carousel_list)
    /**
     * Kept as a field so the scroll listener can ask for the visible positions.
     */
    private val layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
    private lateinit var followDiscoveryItem: RecommendedMagazinesItem

    init {
        headerView.text = itemView.context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = itemView.context.getString(R.string.magazine_recommendation_default_framing_subheader)

        // A fling comes to rest with the item nearest the center snapped into place.
        androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(carouselView)
        carouselView.layoutManager = layoutManager

        val spacing = itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_24)
        carouselView.addItemDecoration(SpacingItemDecoration(spacing))
        carouselView.layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        carouselView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                // Only settled scrolls are reported, so one fling produces a single report instead
                // of one per frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val items = followDiscoveryItem.sectionItems
                    val itemCount = items.size
                    // When nothing is visible, NO_POSITION (-1) is clamped to 0. For example, with
                    // 5 items and visible positions 3 to 4, subList(3, 5) reports those two
                    // magazines.
                    val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount - 1)
                    val lastVisiblePosition = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)
                    usageTracker.addChildRemoteIds(
                        items.subList(firstVisiblePosition, lastVisiblePosition + 1).map {
                            it.item.payload
                        },
                        followDiscoveryItem.franchiseItem.payload
                    )
                }
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        followDiscoveryItem = packageItem as RecommendedMagazinesItem
        val items: List<RecommendedSectionItem> = followDiscoveryItem.sectionItems

        // Each bind builds a new adapter instead of updating the previous one.
        carouselView.adapter = MagazineListAdapter(section, actionHandler, items)
        registerSocialItems(items)
        followDiscoveryItem.franchiseItem.payload.let {
            usageTracker.logItemShown(
                section,
                it,
                "pageboxCarousel",
                "recommended_topic_magazines",
                it.itemInsertIndex
            )
        }
    }

    private fun registerSocialItems(feedItems: List<RecommendedSectionItem>) {
        // Magazines without a section social id are dropped; associateBy keeps the last item for
        // any repeated id.
        FlipboardManager.instance.commentaryFetcher.fetchForItems(
            feedItems
                .map { it.item.payload }
                .filter { it.section?.socialId != null }
                .associateBy { it.section!!.socialId!! }
        )
    }

    companion object {
        fun create(
            parent: ViewGroup,
            usageTracker: SectionUsageTracker,
            actionHandler: ActionHandler
        ): MagazineRecCarouselViewHolder {
            // The layout is inflated with attachToRoot true, so it becomes a child of this
            // full-width, wrap-height container, and the container is the holder's itemView.
            val container = ConstraintLayout(parent.context).apply {
                layoutParams = ConstraintLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            }
            LayoutInflater.from(parent.context).inflate(
                R.layout.mag_rec_card_carousel_view,
                container,
                true
            )
            return MagazineRecCarouselViewHolder(
                container,
                usageTracker,
                actionHandler
            )
        }
    }
}
