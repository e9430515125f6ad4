/*
 * Shows one home row as a horizontal scrolling list of video cards. The row holder owns a
 * RecyclerView, and its inner adapter, card holders and edge decoration all read the same items
 * list and sectionId that bind fills. bind copies a CarouselItem's videos into that list and tells
 * the adapter to redraw. Each card's bindItem then fills the image, title, publisher, duration,
 * avatar and age from one video. A click goes back out through the TvHomeListener with the video,
 * the row's section id and the tapped view, and the row type chooses both the card layout and the
 * edge spacing.
 */
package app.tv.home

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.feed.data.VideoItem
import app.feed.text.UiUtils

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

import app.time.DateFormatter
import app.tv.home.TvHomeAdapter.Companion.RowType
import app.tv.home.TvHomeView.TvHomeListener

class CarouselViewHolder(
    parent: ViewGroup,
    private val eventHandler: TvHomeListener,
    private val viewType: RowType,
    recyclerView: RecyclerView = RecyclerView(parent.context),
) : HomeViewHolder(recyclerView) {
    /**
     * Shared by the decoration, the inner adapter and the card holders; bind replaces its contents
     * in place, so all of them see the new row through the same reference.
     */
    private val items = mutableListOf<VideoItem<FeedItem>>()
    /**
     * Lazy, so it is measured on first use in getItemOffsets, after itemView exists.
     */
    private val spacing by lazy { measureSpacing() }
    private val adapter = CarouselAdapter()
    /**
     * Assigned in bind and read only when a card is clicked, so a click before the first bind
     * would throw.
     */
    private lateinit var sectionId: String

    init {
        recyclerView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = this@CarouselViewHolder.adapter
        }

        // Only the outer edges get padding: the first card gets a left inset, the last card a
        // right inset, and the cards between get none. With a single card, lastIndex is 0 and when
        // takes the first matching branch, so that card gets only the left inset.
        recyclerView.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    when (parent.getChildAdapterPosition(view)) {
                        0 -> outRect.set(spacing, 0, 0, 0)
                        items.lastIndex -> outRect.set(0, 0, spacing, 0)
                    }
                }
            }
        )
    }

    /**
     * Gives pixels from spacing_10 for large rows and from spacing_12 for every other row type.
     */
    private fun measureSpacing(): Int {
        return itemView.context.resources.getDimensionPixelSize(
            when (viewType) {
                RowType.ITEM_CAROUSEL_LARGE -> R.dimen.spacing_10
                else -> R.dimen.spacing_12
            }
        )
    }

    /**
     * Throws ClassCastException for any other HomeItem. The whole list is replaced, so every card
     * is rebound.
     */
    override fun bind(item: HomeItem) {
        (item as CarouselItem).let {
            items.clear()
            items.addAll(item.items)
            adapter.notifyDataSetChanged()
            // Cards read sectionId only when clicked, so assigning it after the notify still gives
            // them this row's id.
            sectionId = it.sectionId
        }
    }

    /**
     * Only the two carousel row types have a card layout; any other type throws
     * IllegalArgumentException.
     */
    fun createCarouselHolder(viewType: RowType, parent: ViewGroup): CarouselItemViewHolder = CarouselItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            when (viewType) {
                RowType.ITEM_CAROUSEL_LARGE -> R.layout.flipboard_tv_home_item_carousel_large
                RowType.ITEM_CAROUSEL_SMALL -> R.layout.flipboard_tv_home_item_carousel_small
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            },
            parent,
            false
        )
    )

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            // The Int is the ordinal from getItemViewType, turned back into a RowType through
            // entries.
            return when (val rowType = RowType.entries[viewType]) {
                RowType.ITEM_CAROUSEL_LARGE,
                RowType.ITEM_CAROUSEL_SMALL,
                -> createCarouselHolder(rowType, parent)
                else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
            }
        }

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bindItem(items[position])
        }

        override fun getItemCount(): Int = items.size

        // Every position returns the outer row's type, so a large row gives all its cards the
        // large layout.
        override fun getItemViewType(position: Int): Int = viewType.ordinal
    }

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: FLMediaView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_image) as FLMediaView
        private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_title)
        private val durationView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_duration)
        private val publisherView: TextView = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_title)
        /**
         * Nullable because findViewById gives null when the inflated layout has no view with this
         * id; bindItem then skips the avatar, and the same holds for the timestamp below.
         */
        private val avatarView: FLMediaView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_publisher_avatar)
        private val timestampView: TextView? = itemView.findViewById(R.id.flipboard_tv_home_item_carousel_timestamp)
        /**
         * Kept so that a click opens the video this recycled holder shows now.
         */
        private lateinit var videoItem: VideoItem<FeedItem>

        init {
            itemView.setOnClickListener {
                onItemClick(it)
            }
        }

        private fun onItemClick(view: View) {
            eventHandler.onItemClick(videoItem, sectionId, view)
        }

        /**
         * Holders are recycled, so each optional view is set to VISIBLE or GONE on every bind,
         * which clears whatever the previous video left.
         */
        fun bindItem(item: VideoItem<FeedItem>) {
            this.videoItem = item
            ImageLoader.with(itemView.context).load(item.image).into(imageView)
            titleView.text = item.title
            publisherView.text = item.authorSectionLink?.title

            // DateUtils.formatElapsedTime takes seconds: 75 gives "01:15" and 3725 gives
            // "1:02:05". A null duration leaves this null, and the view is then hidden.
            val formattedDuration = item.duration?.let { duration ->
                DateUtils.formatElapsedTime(duration.toLong())
            }
            if (formattedDuration != null && !formattedDuration.isBlank()) {
                durationView.visibility = View.VISIBLE
                durationView.text = formattedDuration
            } else {
                durationView.visibility = View.GONE
            }

            // The avatar is shown, loaded as a bitmap, only when the section link has an imageUrl;
            // it is hidden when the link or the URL is missing.
            avatarView?.let { avatarView ->
                if (item.authorSectionLink?.imageUrl != null) {
                    avatarView.visibility = View.VISIBLE
                    ImageLoader.with(itemView.context)
                        .asBitmap()
                        .load(item.authorSectionLink?.imageUrl)
                        .into(avatarView)
                } else {
                    avatarView.visibility = View.GONE
                }
            }

            // The relative age, or null when dateCreated is missing, is handed to
            // UiUtils.setTextOrHide.
            timestampView?.let { timestampView ->
                val formatRelative = this.videoItem.dateCreated?.let { timestamp ->
                    DateFormatter.formatRelative(timestamp, itemView.context, false)
                }
                UiUtils.setTextOrHide(timestampView, formatRelative)
            }
        }
    }
}
