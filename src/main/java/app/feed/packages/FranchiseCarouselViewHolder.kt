/*
 * Shows a titled horizontal carousel of section links for a FranchiseCarouselItem. bind stores the
 * section and the item list, fills or hides the two texts, decides whether any item is a profile
 * or topic SectionItem, and refreshes the inner adapter. The adapter has no data of its own: it
 * reads the holder's stored list and section directly. bind must run before the adapter is asked
 * for a count or a view, because both lateinit fields are set only there.
 */
package app.feed.packages

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads2.ActionHandler
import app.feed.data.FeedItem2
import app.feed.data.SectionItem
import app.feed.text.setTextOrHide
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section

class FranchiseCarouselViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.package_franchise_carousel_gateway, parent, false)
) {
    private lateinit var sectionLinkItems: List<FeedItem2<FeedItem>?>
    private val titleView: TextView = itemView.findViewById(R.id.package_franchise_carousel_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_franchise_carousel_description)
    private val itemList: RecyclerView = itemView.findViewById(R.id.package_franchise_carousel_item_list)
    private lateinit var section: Section
    /**
     * Lazy, so the dimension is first read during the first decoration pass.
     */
    private val spacingValue: Int by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.spacing_12)
    }
    private val adapter: SectionLinkAdapter = SectionLinkAdapter().also {
        itemList.run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = it
            addItemDecoration(
                object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        // With spacing s, the first item gets s on both sides and every later item
                        // gets s on its right, so each gap between items is exactly s.
                        if (parent.getChildAdapterPosition(view) == 0) { // First child
                            outRect.left = spacingValue
                        }
                        outRect.right = spacingValue
                    }
                }
            )
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        this.section = section
        val item = packageItem as FranchiseCarouselItem
        setTextOrHide(titleView, item.title)
        setTextOrHide(descriptionView, item.text)
        sectionLinkItems = (packageItem as ItemListPackage).sectionLinkItems
        // One matching item turns the flag on for the whole carousel; for example, items [article,
        // topic] give true.
        val showNgl = sectionLinkItems.any { it is SectionItem<*> && (it.feedType == "profile" || it.feedType == "topic") }
        adapter.apply {
            setShowNgl(showNgl)
            // The whole list is replaced on each bind, so a full refresh is used instead of
            // item-level notifications.
            notifyDataSetChanged()
        }
    }

    inner class SectionLinkAdapter() : RecyclerView.Adapter<CarouselItemViewHolder>() {
        private var showNgl: Boolean = false

        override fun onBindViewHolder(
            holder: CarouselItemViewHolder,
            position: Int
        ) {
            // Null entries still count in getItemCount, but their holder is not bound again here.
            holder.bindWrappedItem(
                sectionLinkItems[position] ?: return,
                actionHandler,
                showNgl,
                "ngl_carousel"
            )
        }


        fun setShowNgl(showNgl: Boolean) {
            this.showNgl = showNgl
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CarouselItemViewHolder = CarouselItemViewHolder.create(section, parent)

        override fun getItemCount(): Int = sectionLinkItems.size
    }
}
