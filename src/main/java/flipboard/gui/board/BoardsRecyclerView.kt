/*
 * Renders one flat list of TopicInfo entries vertically: HeaderInfo entries become header rows,
 * and every other entry becomes a clickable board row. Callers hand the list to setBoards, which
 * replaces it and redraws every row. The inner adapter reads that same list to choose a row type,
 * a holder and its data for each position. Board rows store their TopicInfo in the view tag at
 * bind time, so the click listener that each holder sets once can pass the currently bound board
 * to onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import flipboard.core.AppResources
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.FeedItemAttribution
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import app.math.StringFormatter.format
import app.feed.text.resolveThemeColor
import app.feed.text.setTextOrHide

/**
 * Vertical list of boards, optionally grouped under section headers.
 */
class BoardsRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    /**
     * These format strings build the subtitle: one shows a follower count, and the other two name
     * one or two subsections.
     */
    private val followersFormat: String by bindString(AppResources.string.share_this_passion_format)
    private val withOneAndMoreFormat: String by bindString(AppResources.string.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat: String by bindString(AppResources.string.vertical_description_with_2_topics)
    private val marginBetweenGroups by bindDimen(AppResources.dimen.item_space_overflow)
    private val defaultHeaderColor by bindColor(AppResources.color.brand_red)
    private val primaryColor = resolveThemeColor(context, AppResources.attr.textPrimary)
    private val tertiaryColor = resolveThemeColor(context, AppResources.attr.textTertiary)
    private val secondaryColor = resolveThemeColor(context, AppResources.attr.textSecondary)

    /**
     * The list mixes headers and boards, and each index here equals an adapter position.
     */
    private var boards: List<TopicInfo> = emptyList()
    private val boardsAdapter = BoardsAdapter()

    /**
     * Called with the tapped board; while this is null, taps do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null


    init {
        // Declares that adapter content changes never resize this view itself.
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(
            GridSpacingItemDecoration(
                1,
                resources.getDimensionPixelSize(AppResources.dimen.home_carousel_scrolling_item_border_inside)
            )
        )
        overScrollMode = View.OVER_SCROLL_NEVER

        adapter = boardsAdapter
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        this.boards = boardsList
        // Refreshes the whole list without diffing, because the entire list is swapped.
        boardsAdapter.notifyDataSetChanged()
    }

    private inner class BoardHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(AppResources.layout.board_list_header, parent, false)
    ) {

        val titleTextView: TextView by bindView(AppResources.Id.board_list_header_title)

        fun bind(headerInfo: HeaderInfo, position: Int) {
            // This row's layout params must be MarginLayoutParams.
            val marginLayoutParams = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Only headers after the first row get the gap between groups: position 0 gets 0, and
            // position 5 gets marginBetweenGroups. Setting 0 explicitly matters because holders
            // are recycled across positions.
            marginLayoutParams.topMargin = if (position > 0) marginBetweenGroups else 0
            titleTextView.setTextColor(
                if (headerInfo.isRelatedResult) tertiaryColor else defaultHeaderColor
            )
            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(AppResources.layout.board_item, parent, false)
    ) {

        val titleTextView: TextView by bindView(AppResources.Id.board_item_title)
        val subtitleTextView: TextView by bindView(AppResources.Id.board_item_subtitle)

        init {
            // The listener is set once per holder, and the tag holds the board bound last, so each
            // click reports the row's current board.
            itemView.setOnClickListener {
                onBoardClick?.invoke(it.tag as TopicInfo)
            }
        }

        fun bind(board: TopicInfo) {
            // Related search results use the secondary color, custom boards resolve their own
            // theme attribute, and every other board uses the primary color.
            titleTextView.setTextColor(
                when {
                    board is SearchResultTopicInfo && board.isRelatedResult -> secondaryColor
                    board is CustomBoardInfo -> {
                        resolveThemeColor(context, board.colorResId)
                    }
                    else -> primaryColor
                }
            )

            titleTextView.text = board.title
            val subsections = board.subsections
            // Cases are checked in order: custom board, then subsections, then followers. For
            // example, subsections A, B and C give the two-topic format with A and B. No
            // subsections and 1200 followers give the follower format with the compact count. When
            // nothing matches, null is passed to setTextOrHide.
            val subtitle = when {
                board is CustomBoardInfo ->
                    if (FlipboardManager.instance.isTopicLocaleAllowed) {
                        ""
                    } else {
                        context.getString(AppResources.string.vertical_create_placeholder_summary)
                    }
                // isNullOrEmpty also covers a null list, so the indexing below runs only when
                // there is at least one subsection.
                subsections.isNullOrEmpty().not() -> {
                    if (subsections.size > 1) {
                        format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                    } else {
                        format(withOneAndMoreFormat, subsections[0].title)
                    }
                }
                // A board with zero followers and no subsections gets a null subtitle.
                board.followers >= 1L -> format(
                    followersFormat,
                    FeedItemAttribution.formatCompactCount(board.followers)
                )
                else -> null
            }
            subtitleTextView.setTextOrHide(subtitle)

            itemView.tag = board
        }
    }

    inner class BoardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val headerViewType = 0
        private val itemViewType = 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            headerViewType -> BoardHeaderHolder(parent)
            else -> BoardItemHolder(parent)
        }

        /**
         * The casts rely on getItemViewType giving the header type only to HeaderInfo entries.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
            is BoardHeaderHolder -> holder.bind(boards[position] as HeaderInfo, position)
            is BoardItemHolder -> holder.bind(boards[position] as TopicInfo)
            else -> Unit
        }

        override fun getItemCount(): Int {
            return boards.size
        }

        /**
         * Every entry that is not a HeaderInfo, including SearchResultTopicInfo and
         * CustomBoardInfo, becomes a board row.
         */
        override fun getItemViewType(position: Int): Int {
            return when (boards[position]) {
                is HeaderInfo -> headerViewType
                else -> itemViewType
            }
        }
    }

    /**
     * A header carried in the same list as the boards; isRelatedResult switches its title from
     * brand red to the tertiary color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * A board whose title uses the secondary color when isRelatedResult is true.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * A board whose title color comes from a theme attribute, primary text by default, and whose
     * subtitle depends only on isTopicLocaleAllowed.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = AppResources.attr.textPrimary) : TopicInfo() {
        init {
            this.title = title
        }
    }
}
