/*
 * Shows a topic and magazine picker as a scrolling list of topic-tag rows, section headers,
 * expand/collapse rows and magazine tiles. The row model lives in a TopicPickerList that
 * configure() builds, and the inner adapter reads its visibleRows list to pick the view type and
 * bind each position. Until configure() has run, topicPickerList is null, so the setters do
 * nothing and return null, and no adapter is attached. A tap on a tag or a tile toggles selection
 * through TopicPickerList, writes the result back into the TopicInfo and its view, and reports the
 * selection map to onSelectedTopicsChangedListener.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader
import ads.reporting.TopicGroup2
import app.feed.text.UiUtils

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    var topicPickerList: TopicPickerList? = null

    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Holds the remoteid of every topic bound into a topic row. This class only adds to it, so it
     * grows as rows scroll into view.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    private val adapter: TopicPickerAdapter
    /**
     * Kept here and not handed to super. dispatchTouchEvent calls it for every event and ignores
     * its result, so it can watch touches but cannot consume them.
     */
    private var onTouchListener: OnTouchListener? = null
    var topicRowLayoutResId = 0
    private var tileMode = false

    init {
        setHasFixedSize(true)
        setOverScrollMode(OVER_SCROLL_NEVER)
        adapter = TopicPickerAdapter()
    }

    /**
     * Returns null when configure() has not run yet.
     */
    fun refreshPicker(): Unit? {
        return topicPickerList?.hideAll()
    }

    /**
     * Builds the list model and picks a linear or grid layout for the given widths and layouts
     */
    fun configure(
        maxTopicRowWidth: Int,
        maxWidth: Int,
        topicRowLayoutResId: Int,
        topicTagViewLayoutResId: Int,
        selectedTopicsHeaderTitle: Int?,
        selectedMagazineHeaderTitle: Int?,
        tileMode: Boolean
    ) {
        // Stored because onCreateViewHolder inflates topic rows from this layout.
        this.topicRowLayoutResId = topicRowLayoutResId
        // A header title resource id that is null gives a null title here.
        topicPickerList = TopicPickerList(
            adapter,
            maxTopicRowWidth,
            topicRowLayoutResId,
            topicTagViewLayoutResId,
            selectedTopicsHeaderTitle?.let { context.getString(it) },
            selectedMagazineHeaderTitle?.let { context.getString(it) }
        )
        this.tileMode = tileMode
        val tileSize = context.resources.getDimensionPixelSize(R.dimen.personalize_for_you_magazine_tile_size)
        // With a tile size of 300 px, a maxWidth of 800 is below 900 and gives 2 columns, while
        // 960 gives 3.
        val columnCount = if (maxWidth < tileSize * 3) 2 else 3

        val manager: LayoutManager
        // The grid is only used in tile mode. The linear list gives every row the full width.
        if (tileMode) {
            val gridLayoutManager = GridLayoutManager(context, columnCount)
            gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // magazine tiles take a single column, every other row spans the full width
                    return if (getAdapter()?.getItemViewType(position) == 2) {
                        1
                    } else {
                        // A non-tile row spans columnCount, so it fills a whole line on its own.
                        columnCount
                    }
                }
            })
            manager = gridLayoutManager
        } else {
            manager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        setLayoutManager(manager)
        // The adapter is attached only here, so notifyDataChanged() does nothing before
        // configure().
        setAdapter(adapter)
    }

    fun setTopics(topics: List<TopicInfo>, magazines: List<TopicInfo>): Unit? {
        // Topics whose title is null or blank are dropped. Magazines are passed through
        // unfiltered.
        return topicPickerList?.setSelectedItems(topics.filter { it.title?.isNotBlank() == true }, magazines)
    }

    fun setTopicPickerGroup(topicPickerGroup: TopicGroup2): Unit? {
        return topicPickerList?.addGroup(topicPickerGroup)
    }

    fun notifyDataChanged(): Unit? {
        return getAdapter()?.notifyDataSetChanged()
    }

    fun reset() {
        // The selection is committed first, then the list scrolls back to the first row.
        if (topicPickerList != null) {
            topicPickerList!!.commitSelection()
        }
        scrollToPosition(0)
    }

    fun setSearchResults(searchResults: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        if (topicPickerList != null) {
            topicPickerList!!.showSearchResults(searchResults, topicHeaderTitle, magazineHeaderTitle)
        }
        scrollToPosition(0)
    }

    /** Leaves search: the selection made there is kept and the list goes back to the top ([reset]). */
    fun exitSearch() = reset()

    /** Shows the recommended topics and magazines as a group below the followed ones. */
    fun setRecommendations(recommendations: TopicGroup2): Unit? = setTopicPickerGroup(recommendations)

    /** Takes the topics marked selected in the shown groups into the selection and redraws. */
    fun refreshSelectedTopics() {
        // The selection changes before the redraw, so bound views show the new isSelected values.
        topicPickerList?.addSelectedFromGroups()
        notifyDataChanged()
    }

    fun setMagazines(magazines: List<TopicInfo>): Unit? {
        return topicPickerList?.updateMagazineDetails(magazines)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (onTouchListener != null) {
            onTouchListener!!.onTouch(this, ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * Any DisplayState other than the two handled here changes nothing but the scroll position.
     */
    fun setTabDisplayMode(mode: TopicPickerList.DisplayState) {
        when (mode) {
            TopicPickerList.DisplayState.FOLLOWING_ONLY -> {
                topicPickerList?.showFollowingOnly()
            }
            TopicPickerList.DisplayState.MORE_TO_FOLLOW_ONLY -> {
                topicPickerList?.showMoreToFollowOnly()
            }
            else -> {
            }
        }
        scrollToPosition(0)
    }

    inner class TopicPickerAdapter : Adapter<ViewHolder>() {
        /**
         * Reads its TopicInfo from the view tag, which TopicRowViewHolder.bind sets before the
         * view can be tapped.
         */
        private var onTopicClickListener: OnClickListener = OnClickListener { v -> onItemClicked(v) }

        private fun onItemClicked(v: View) {
            // Taps are ignored while there is no list model.
            val pickerContainer = topicPickerList ?: return
            val info = v.tag as TopicInfo
            // The value returned by toggleTopicSelection becomes the topic's isSelected, so the
            // model and the view stay in step.
            info.isSelected = pickerContainer.toggleTopicSelection(info)
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(pickerContainer.topicsByRemoteId, info, info.isSelected)
            // The tag view is updated directly, so no rebind is needed to show the new state.
            v.isSelected = info.isSelected
        }

        /**
         * Receives the tile's checkbox, not the tapped view, and shows it only while the magazine
         * is selected.
         */
        private val onCheckboxClicked = { checkbox: View, info: TopicInfo ->
            val pickerContainer = topicPickerList
            if (pickerContainer != null) {
                info.isSelected = pickerContainer.toggleTopicSelection(info)
                onSelectedTopicsChangedListener?.onSelectedTopicsChanged(pickerContainer.topicsByRemoteId, info, info.isSelected)
                checkbox.visibility = if (info.isSelected) View.VISIBLE else View.GONE
            }
            Unit
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pickerContainer = topicPickerList ?: return
            // Types 0, 1 and 3 are topic rows, headers and toggles. Every other type, including 2,
            // is bound as a magazine tile.
            when (getItemViewType(position)) {
                // topic row
                0 -> {
                    (holder as TopicRowViewHolder).bind(pickerContainer.visibleRows[position] as TopicPickerList.TopicRow)
                }
                // header row
                1 -> {
                    val headerRowViewHolder = holder as HeaderRowViewHolder
                    val headerRow = pickerContainer.visibleRows[position] as TopicPickerList.HeaderRow
                    headerRowViewHolder.headerRowTextView.text = headerRow.title
                    headerRowViewHolder.setHeaderPadding(
                        when {
                            // In tile mode the first header gets spacing_24 and later headers get
                            // spacing_12. In the list, the first gets spacing_10 and the rest get
                            // spacing_32.
                            tileMode && position == 0 -> R.dimen.spacing_24
                            tileMode -> R.dimen.spacing_12
                            position == 0 -> R.dimen.spacing_10
                            else -> R.dimen.spacing_32
                        }
                    )
                }
                // more toggle row
                3 -> {
                    (holder as MoreToggleViewHolder).bind(pickerContainer.visibleRows[position] as TopicPickerList.ExpandRow)
                }
                else -> {
                    (holder as MagazineTileViewHolder).bind(pickerContainer.visibleRows[position] as TopicPickerList.TopicInfoRow)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                0 -> {
                    TopicRowViewHolder(
                        LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false),
                        onTopicClickListener
                    )
                }
                1 -> {
                    HeaderRowViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.board_related_topic_row_header,
                            parent,
                            false
                        )
                    )
                }
                3 -> {
                    MoreToggleViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.board_related_topic_more_toggle,
                            parent,
                            false
                        )
                    )
                }
                else -> MagazineTileViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.board_related_magazine_item, parent, false
                    ),
                    onCheckboxClicked
                )
            }
        }

        override fun getItemCount() = topicPickerList?.visibleRows?.size ?: 0
        override fun getItemViewType(position: Int): Int {
            // Falls back to type 0 when there is no model. getItemCount is 0 in that case anyway.
            return topicPickerList?.visibleRows?.get(position)?.type ?: 0
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : ViewHolder(itemView) {
        /**
         * A topic row has four tag views, so at most four topics of a TopicRow are shown.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(
            R.id.topic_1,
            R.id.topic_2,
            R.id.topic_3,
            R.id.topic_4
        )

        init {
            for (view in topicTagViews) {
                view.setOnClickListener(onClickListener)
                view.touchScalingEnabled = true
            }
        }

        fun bind(topicRow: TopicPickerList.TopicRow) {
            val topics = topicRow.topics
            // For a row with two topics, tags 1 and 2 are filled and tags 3 and 4 are set to GONE.
            topicTagViews.forEachIndexed { index, tagView ->
                if (index < topics.size) {
                    val topic = topics[index]
                    shownTopicsSet.add(topic.remoteid)
                    // The tag carries the TopicInfo that onItemClicked reads back.
                    tagView.tag = topic
                    tagView.setTopicText(topic.title)
                    tagView.isSelected = topic.isSelected
                    tagView.visibility = View.VISIBLE
                } else {
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    inner class MagazineTileViewHolder(itemView: View, private val onTileClickListener: ((View, TopicInfo) -> Unit)) :
        ViewHolder(itemView) {
        private val thumbnail: ImageView by bindView(R.id.board_related_magazine_thumbnail)
        private val title: TextView by bindView(R.id.board_related_magazine_title)
        private val byLine: TextView by bindView(R.id.board_related_magazine_by)
        private val checkbox: ImageView by bindView(R.id.board_related_magazine_checkbox)
        private val followers: TextView by bindView(R.id.board_related_magazine_followers)

        fun bind(topicTile: TopicPickerList.TopicInfoRow) {
            val topic = topicTile.topicInfo
            // Set again on each bind because a recycled holder shows a different topic.
            itemView.setOnClickListener {
                onTileClicked(topic, it)
            }

            title.text = topic.title
            // With no author, the byline is blanked so a recycled tile does not keep the previous
            // author.
            byLine.text = if (topic.author.isNullOrEmpty()) "" else itemView.context.getString(R.string.toc_magazine_byline_lowercase, topic.author)
            // Passes null when there is no formatted follower count.
            UiUtils.setTextOrHide(followers, if (topic.followersFormatted.isNullOrEmpty()) null else itemView.context.getString(R.string.follower_header_view_placeholder_format, topic.followersFormatted))
            // Loads with the RecyclerView's context, not the item view's.
            ImageLoader.with(context).load(topic.tileImage).into(thumbnail)
            checkbox.visibility = if (topic.isSelected) View.VISIBLE else View.GONE
        }

        private fun onTileClicked(topic: TopicInfo, v: View) {
            // The checkbox is passed so the callback can toggle its visibility.
            onTileClickListener.invoke(checkbox, topic)
        }
    }

    inner class HeaderRowViewHolder(itemView: View) : ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(R.id.board_related_topic_row_header)

        fun setHeaderPadding(paddingResId: Int) {
            // Only the top padding is replaced. Left, right and bottom keep their current values.
            headerRowTextView.setPadding(
                headerRowTextView.getPaddingLeft(),
                resources.getDimensionPixelSize(paddingResId),
                headerRowTextView.getPaddingRight(),
                headerRowTextView.getPaddingBottom()
            )
        }
    }

    inner class MoreToggleViewHolder(itemView: View) : ViewHolder(itemView) {

        val textView: TextView by bindView(R.id.board_related_topic_more_toggle)

        fun bind(row: TopicPickerList.ExpandRow) {
            val context = itemView.context
            // The icon is chosen by the same hasMoreItems() test as the first label case.
            val drawable = UiUtils.getDrawableNonNull(
                context,
                if (row.hasMoreItems())
                    R.drawable.ic_expand_less_small
                else
                    R.drawable.ic_expand_more_small
            )
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                drawable,
                null
            )

            // Cases are checked in order: hasMoreItems() wins first. A groupType that is neither
            // "topic" nor a following "magazine" falls through to more_magazines.
            val label = when {
                row.hasMoreItems() -> context.getString(R.string.tune_show_less)
                row.groupType == "topic" && row.following -> context.getString(
                    R.string.view_all_number_followed_topics,
                    row.moreCount.toString()
                )
                row.groupType == "topic" -> context.getString(R.string.more_topics)
                row.groupType == "magazine" && row.following -> context.getString(
                    R.string.view_all_number_followed_magazines,
                    row.moreCount.toString()
                )
                else -> context.getString(R.string.more_magazines)
            }
            textView.text = label

            // Replaced on each bind, so the click acts on the group of the row currently shown.
            itemView.setOnClickListener(View.OnClickListener {
                if (row.groupType == "topic") {
                    topicPickerList?.toggleMagazinesExpanded(row.group)
                } else {
                    topicPickerList?.toggleTopicsExpanded(row.group)
                }
            })
        }
    }

    /**
     * Declared as a fun interface, so a lambda can be assigned to onSelectedTopicsChangedListener.
     */
    fun interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, checked: Boolean)
    }

}
