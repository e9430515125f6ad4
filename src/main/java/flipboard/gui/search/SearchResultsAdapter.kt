/*
 * Shows a mixed list of search rows in a RecyclerView, where each item's own type picks the view
 * holder and the bind step casts the item to the class that holder expects. Callers swap in a
 * whole list, append to it, or splice new rows in place of one row, and each change builds the new
 * list and then sends the matching notification. Clicks in the inner holders go back to the
 * constructor callbacks, except story rows, which open their item through ItemOpener. Binding a
 * story row in the last position posts reachEndOfList, so the type numbers in onCreateViewHolder
 * and the casts in onBindViewHolder must agree with the item classes.
 */
package flipboard.gui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads2.SupportedSocialServices
import app.ads2.flipboardActivity
import app.feed.data.ValidItem
import flipboard.core.R
import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.AttributionBadgeView
import flipboard.gui.section.FeedItemAttribution
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale
import app.ads2.ServiceIds
import app.feed.text.UiUtils
import app.math.ColorUtils
import app.math.StringFormatter

/**
 * Adapter for search result items.
 *
 * This adapter takes a list of SearchListItem items
 */
class SearchResultAdapter(
        private val seeMoreSearch: (category: String, moreResult: String, position: Int) -> Unit,
        private val seeMoreNavigate: (category: String) -> Unit,
        private val seeMoreSocial: (moreResult: String, position: Int) -> Unit,
        private val onItemClicked: (position: Int, result: SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (service: String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * addItems and insertItems each swap in a fresh ArrayList, while replaceItems keeps the
     * caller's list reference as given.
     */
    private var items: List<SearchListItem> = emptyList()

    /**
     * The holder was created from getItemViewType for this same position, so the item should be
     * the class the cast names; a mismatch between type number and item class throws
     * ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // NoResultsViewHolder, LoadingViewHolder and FetchingViewHolder match no branch, so they
        // are left as inflated with nothing to bind.
        when (holder) {
            is HeaderResultViewHolder -> holder.bindHeaderItem(item as SectionHeaderItem)
            is MoreResultViewHolder -> holder.bindMoreItem(item as MoreResultsItem, position)
            is MoreNavigateResultViewHolder -> holder.bindNavigateItem(item as CategoryHeaderItem)
            is TopicTagResultViewHolder -> holder.bindTopicTagItem(item as SearchResultListItem, position)
            is MagazineResultViewHolder -> holder.bindMagazineItem(item as TopResultItem, position)
            is StoryResultViewHolder -> holder.bindStoryItem(item as SectionPostListItem, position)
            is GeneralResultViewHolder -> holder.bindGeneralItem(item as ResultItem, position)
        }
    }

    /**
     * Any number not listed, for example 2 or 7, falls to GeneralResultViewHolder, so a new row
     * type needs its own branch here and in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TopicTagResultViewHolder(parent)
            1 -> MagazineResultViewHolder(parent)
            3 -> MoreResultViewHolder(parent)
            4 -> MoreNavigateResultViewHolder(parent)
            5 -> HeaderResultViewHolder(parent)
            6 -> NoResultsViewHolder(parent)
            8 -> LoadingViewHolder(parent)
            9 -> StoryResultViewHolder(parent)
            10 -> FetchingViewHolder(parent)
            else -> GeneralResultViewHolder(parent)
        }
    }

    /**
     * Appends to the end and returns the new list. The old count is read before the swap so the
     * notified range starts at the first new row: with 5 rows and 3 added, rows 5 to 7 are
     * reported inserted. An empty addedItems reports a range of zero.
     */
    fun addItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        val oldCount = itemCount
        val resultItems: MutableList<SearchListItem> = ArrayList()
        resultItems += items
        resultItems += addedItems
        items = resultItems
        notifyItemRangeInserted(oldCount, addedItems.size)
        return items
    }

    /**
     * Replaces the single row at position with moreItems and returns the new list. With 6 rows,
     * position 2 and 3 new items, take(2) keeps rows 0 and 1, the 3 new items follow, and
     * takeLast(6 - 3) keeps rows 3 to 5, giving 8 rows with old row 2 gone. Position must lie
     * within the current rows.
     */
    fun insertItems(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        // This local count shadows the property and is captured before items is reassigned, so the
        // takeLast arithmetic uses the old size.
        val itemCount = itemCount
        val resultItems: MutableList<SearchListItem> = ArrayList()

        // items before position
        resultItems += items.take(position)

        // the added items
        resultItems += moreItems

        // items after position
        resultItems += items.takeLast(itemCount - (position + 1))
        items = resultItems
        // The removal is reported before the insertion, so RecyclerView first drops the old row
        // and then places the new rows starting at that same index.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    /**
     * No range information is sent, so every visible row is rebound.
     */
    fun replaceItems(resultItems: List<SearchListItem>) {
        items = resultItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The number comes from the item itself and is mapped to a holder class in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    private class HeaderResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_item, parent, false)) {
        private val separatorView: View
        private val titleView: TextView = itemView.findViewById<TextView>(R.id.search_result_header_title)!!

        init {
            separatorView = itemView.findViewById<View>(R.id.search_result_header_separator)!!
        }

        fun bindHeaderItem(headerItem: SectionHeaderItem) {
            // The title is uppercased with the device's default locale before display.
            val displayName = headerItem.title.uppercase(Locale.getDefault())

            titleView.text = displayName
            // GONE rather than INVISIBLE, so a hidden separator takes no space in the row.
            separatorView.visibility = if (headerItem.showSeparator) View.VISIBLE else View.GONE
        }
    }

    /**
     * The click passes the holder's current adapter position to the callbacks, so rows that shifted
     * since the bind are still replaced at the right place.
     */
    private inner class MoreResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView: TextView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)!!
        private var boundItem: MoreResultsItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener { v: View ->
                val resultItem = boundItem
                // adapterPosition is NO_POSITION while the holder has no valid place in the
                // adapter, and the click is ignored then, as it is before any bind.
                val position = adapterPosition
                if (resultItem != null && position != RecyclerView.NO_POSITION) {
                    // Social rows call seeMoreSocial and, only when a service is set, also report
                    // that service; all other rows call seeMoreSearch with their category.
                    if (resultItem.isSocialResult) {
                        seeMoreSocial(resultItem.moreResult, position)
                        if (resultItem.service != null) {
                            onSocialMoreItemClicked(resultItem.service)
                        }
                    } else {
                        seeMoreSearch(resultItem.category, resultItem.moreResult, position)
                    }
                }
            }
        }

        fun bindMoreItem(moreItem: MoreResultsItem, position: Int) {
            boundItem = moreItem
            this.position = position
            // Social rows show their title unchanged; other rows put the title into the
            // see_all_search_results string.
            val displayText = if (moreItem.isSocialResult) moreItem.title else StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results), moreItem.title)
            textView.text = displayText
        }
    }

    /**
     * Uses the same layout as the more-results row, but its click passes only the bound category
     * to seeMoreNavigate.
     */
    private inner class MoreNavigateResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(

        LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_item, parent, false)) {
        private val textView: TextView = itemView.findViewById<TextView>(R.id.search_result_more_item_text)!!

        private var boundItem: CategoryHeaderItem? = null

        init {
            itemView.setOnClickListener { v: View ->
                val resultItem = boundItem
                // A click before the first bind leaves boundItem null and does nothing.
                if (resultItem != null) {
                    seeMoreNavigate(resultItem.category)
                }
            }
        }

        fun bindNavigateItem(moreItem: CategoryHeaderItem) {
            boundItem = moreItem
            textView.text = StringFormatter.format(itemView.context.resources.getString(R.string.see_all_search_results), moreItem.title)
        }
    }

    /**
     * The spinner is tinted with the brand_red color and made visible once, at creation; this
     * holder has no bind step.
     */
    private class LoadingViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_loading_view, parent, false)) {
        init {
            val loadingView = itemView.findViewById<FLBusyView>(R.id.search_result_loading_spinner)
            loadingView.indeterminateDrawable.setColorFilter(ColorUtils.colorFilter(parent.context, R.color.brand_red))
            loadingView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows its inflated layout only; there is no data to bind.
     */
    private class FetchingViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_fetching_item, parent,
        false))

    /**
     * Shows its inflated layout only; there is no data to bind.
     */
    private class NoResultsViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_no_results_item,
        parent, false))

    private inner class GeneralResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_item,
        parent, false)) {
        private val imageView: FLMediaView
        private val badgeView: AttributionBadgeView
        private val titleView: UsernameTextView
        private val titleSuffixView: TextView
        private val subtitleView: TextView
        private var boundItem: ResultItem? = null
        private var position = 0

        init {
            imageView = itemView.findViewById<FLMediaView>(R.id.search_result_general_image_view)!!
            badgeView = itemView.findViewById<AttributionBadgeView>(R.id.search_result_general_avatar_badge)!!
            titleView = itemView.findViewById<UsernameTextView>(R.id.search_result_general_title_text)!!
            titleSuffixView = itemView.findViewById<TextView>(R.id.search_result_general_title_suffix_text)!!
            subtitleView = itemView.findViewById<TextView>(R.id.search_result_general_subtitle_text)!!

            // The click reports the position stored by the last bind, together with the wrapped
            // SearchResultItem.
            itemView.setOnClickListener { v: View ->
                if (boundItem != null) {
                    onItemClicked(position, boundItem!!.searchResultItem)
                }
            }
        }

        fun bindGeneralItem(generalItem: ResultItem, position: Int) {
            boundItem = generalItem
            this.position = position

            val searchResult = generalItem.searchResultItem

            // Set favicon and image size
            val isFavicon = searchResult.isFavicon
            // Favicon results get the small icon size and others the regular image size; width and
            // height are both set to it and the params are assigned back so the view lays out
            // again.
            val imageSizeRes = if (isFavicon) R.dimen.small_icon_size else R.dimen.search_result_item_image_size
            val imageSize = itemView.context.resources.getDimensionPixelSize(imageSizeRes)
            val params = imageView.layoutParams
            params.width = imageSize
            params.height = imageSize
            imageView.layoutParams = params

            // Set image, falling back to the default profile icon
            val imageFallbackUrl = R.drawable.icon_profile_down
            val imageUrl = searchResult.imageURL
            // With a URL the image is loaded circle-cropped with the profile icon as placeholder;
            // without one, that icon is set directly, replacing whatever a recycled holder last
            // showed.
            if (imageUrl != null) {
                val imageLoader = ImageLoader.with(itemView.context).circleCrop().placeholder(imageFallbackUrl)
                imageLoader.loadUrl(searchResult.imageURL).into(imageView)
            } else {
                imageView.setImageResource(imageFallbackUrl)
            }

            // Set attribution badge
            val badgeUrl: String?
            val service = searchResult.service
            // Services outside SupportedSocialServices.serviceNames get no badge at all.
            if (!SupportedSocialServices.serviceNames.contains(service)) {
                badgeView.visibility = View.GONE
            } else {
                // A user id yields a badge URL from ServiceIds; when there is no user id or no URL
                // comes back, the fediverse service attribution is shown instead, and the badge is
                // visible in both cases.
                badgeUrl = if (searchResult.userid != null) ServiceIds.badgeUrlFor(searchResult.userid) else null
                if (badgeUrl != null) {
                    badgeView.badgeUrl = badgeUrl
                } else {
                    badgeView.setAttribution(AttributionBadgeView.AttributionType.SERVICE_FEDIVERSE)
                }
                badgeView.visibility = View.VISIBLE
            }

            titleView.text = searchResult.title
            // The verified type is applied on every bind, so a recycled row takes this result's
            // value.
            titleView.setVerifiedType(searchResult.verifiedType)

            UiUtils.setTextOrHide(titleSuffixView, searchResult.titleSuffix)
            UiUtils.setTextOrHide(subtitleView, searchResult.description)
        }
    }

    private inner class MagazineResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_item, parent, false)) {
        private val imageView: FLMediaView
        private val titleView: TextView
        private val authorView: TextView
        private val metricsView: TextView
        private var boundItem: SearchResultItem? = null
        private var position = 0

        init {
            imageView = itemView.findViewById<FLMediaView>(R.id.search_result_magazine_image_view)!!
            titleView = itemView.findViewById<TextView>(R.id.search_result_magazine_title_text)!!
            authorView = itemView.findViewById<TextView>(R.id.search_result_magazine_author_text)!!
            metricsView = itemView.findViewById<TextView>(R.id.search_result_magazine_metrics_text)!!
            itemView.setOnClickListener { v: View ->
                if (boundItem != null) {
                    onItemClicked(position, boundItem!!)
                }
            }
        }

        /**
         * The click later reports the position and SearchResultItem stored here.
         */
        fun bindMagazineItem(magazineItem: TopResultItem, position: Int) {
            val searchResult = magazineItem.searchResultItem
            boundItem = searchResult
            this.position = position

            // The light gray box shows while the magazine image loads.
            ImageLoader.with(itemView.context).placeholder(R.drawable.light_gray_box).loadUrl(searchResult.imageURL).into(imageView)
            titleView.text = searchResult.title
            var author = searchResult.magazineAuthor
            // An empty author is treated like a missing one, so the byline appears only when the
            // author has at least one character.
            if (author == null || author.length <= 0) {
                author = null
            }
            var authorText: String?
            authorText = if (author != null) {
                StringFormatter.format(itemView.context.getString(R.string.toc_magazine_byline), author)
            } else {
                null
            }
            // authorText is null exactly when there is no usable author.
            UiUtils.setTextOrHide(authorView, authorText)
            UiUtils.setTextOrHide(metricsView, searchResult.metricsDisplay)
        }
    }

    private inner class TopicTagResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_item, parent, false)) {
        private val topicTagView: TopicTagView = itemView.findViewById<TopicTagView>(R.id.search_result_topic_tag)!!
        private var boundItem: SearchResultItem? = null
        private var position = 0

        init {
            itemView.setOnClickListener { v: View ->
                if (boundItem != null) {
                    onItemClicked(position, boundItem!!)
                }
            }
        }

        /**
         * The item's searchResultItem must be non-null; the !! below throws otherwise.
         */
        fun bindTopicTagItem(topicTagItem: SearchResultListItem, position: Int) {
            val searchResult: SearchResultItem? = topicTagItem.searchResultItem
            boundItem = searchResult
            this.position = position
            topicTagView.setTopicText(searchResult!!.title)
        }
    }

    private inner class StoryResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_story_item, parent, false)) {
        private val imageView: FLMediaView
        private val titleView: TextView
        private val attributionView: TextView
        private var feedItem: ValidItem<FeedItem>? = null
        private var section: Section? = null

        init {
            imageView = itemView.findViewById<FLMediaView>(R.id.search_result_story_image_view)!!
            titleView = itemView.findViewById<TextView>(R.id.search_result_story_title_text)!!
            attributionView = itemView.findViewById<TextView>(R.id.search_result_story_attribution_text)!!

            itemView.setOnClickListener { v: View -> handleClick(v) }
        }

        /**
         * Opens the item only after a bind has set both the feed item and its section, passing the
         * tapped view and the literal "main_search".
         */
        private fun handleClick(v: View) {
            val item = feedItem
            val itemSection = section
            if (item != null && itemSection != null) {
                ItemOpener.handleItemClick(
                    item,
                    itemSection,
                    null,
                    itemView.flipboardActivity,
                    false,
                    v,
                    "main_search"
                )
            }
        }

        fun bindStoryItem(storyItem: SectionPostListItem, position: Int) {
            // The section is stored first because the attribution below and later clicks both read
            // this field.
            this.section = storyItem.section
            val postItem = storyItem.postItem

            titleView.text = postItem.title
            // Null when the post has no image list or the list is empty.
            val imageUrl = postItem.images?.firstOrNull()
            // With no image URL the view shows the gray placeholder instead of an earlier image.
            if (imageUrl != null) {
                ImageLoader.with(itemView.context).loadImage(imageUrl).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.light_gray_box)
            }
            // feedItem must be assigned before the attribution call below, which reads its
            // payload.
            this.feedItem = postItem

            // The resolved textTertiary theme color is passed as the color argument of the
            // attribution builder.
            val http = UiUtils.resolveThemeColor(itemView.context, R.attr.textTertiary)
            val updatedAttrs = FeedItemAttribution.buildSectionAttribution(itemView.context, section, feedItem?.payload, http, true, false, false)
            UiUtils.setTextOrHide(attributionView, updatedAttrs)

            // Trigger auto-fetch of next page when the last item is bound
            if (position == items.size - 1) {
                // Posting defers the callback until after the current bind and layout pass, so a
                // listener that changes the adapter does not do so mid-layout. Only story rows
                // make this check, so a list ending in another row type never triggers it.
                itemView.post { reachEndOfList() }
            }
        }

    }
}
