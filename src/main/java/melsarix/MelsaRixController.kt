/*
 * Shows a profile's magazines, contributor magazines and smart-magazine boards as a grid in a
 * RecyclerView, with full-width header rows between groups. The controller owns gridItems;
 * setMagazines or setMagazineLists rebuild it, and the inner adapter reads it by position, so
 * every change to the list is followed by an adapter notify call. Tile clicks go to an
 * ItemActionListener, and the tile's option button opens showItemMenu, which builds a context menu
 * for that kind of item. While the view is attached, section events from UserSession remove or
 * refresh board entries, and optional drag reordering moves tiles locally and then sends the new
 * order through moveMagazineAfter.
 */
package melsarix

import ads.reporting.showMagazineMenu
import ads.reporting.SectionActions.showSectionOptions
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.gui.GridSpacingItemDecoration2
import flipboard.gui.MagazineTileView
import flipboard.gui.board.BoardCustomizePresenter
import melsarix.MelsaRixItem.BoardItem
import melsarix.MelsaRixItem.HeaderItem as HeaderRow
import melsarix.MelsaRixItem.MagazineItem as MagazineTile
import melsarix.MelsaRixItem.SmartMagazinesPromo
import melsarix.MelsaRixItem as MagazineGridItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.SectionRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.SectionUpdater
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import app.ads2.Navigation
import app.ads2.getFlipboardActivity
import reorder.ReorderCallback
import reorder.ReorderCallback.Listener as ReorderListener
import app.settings.FeatureSettingsFragment
import app.rx.ApiSubscriber
import app.rx.bind
import app.math.StringFormatter
import app.math.observeOnMain
import toolkit.unwrap

/**
 * canReorderItems is read only during init, to decide whether drag support is attached;
 * onBoardRemovedListener receives the remaining board count after a board entry is removed.
 */
class MelsaRixController(
    private val recyclerView: RecyclerView,
    canReorderItems: Boolean,
    private val hasActionMenu: Boolean,
    private val onBoardRemovedListener: ((Int) -> Unit)?
) {

    /**
     * The adapter is an inner class, so it reads and reorders gridItems directly instead of
     * keeping its own copy.
     */
    private val adapter = MelsaRixAdapter()
    /**
     * Ordered contents of the grid; an item's index here is its adapter position, so insertions
     * and removals must be paired with a notify call on the adapter.
     */
    private val gridItems: MutableList<MagazineGridItem> = mutableListOf()
    private val activity = recyclerView.getFlipboardActivity()
    /**
     * On tablets the grid spans only the fixed profile width, while on phones it spans the whole
     * screen.
     */
    private val gridWidth: Int = if (FlipboardManager.instance.isTabletMode) {
        activity.resources.getDimensionPixelSize(R.dimen.profile_width)
    } else {
        activity.resources.displayMetrics.widthPixels
    }
    /**
     * Integer division gives the number of whole tiles that fit in a row, for example 1080 px /
     * 340 px = 3 columns.
     */
    private val columnCount: Int =
        gridWidth / activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)
    /**
     * Only counted when boards are shown as individual tiles; it stays unchanged when the
     * smart-magazine promo replaces them.
     */
    private var boardCount = 0
    /**
     * True only after setMagazineLists, and false after setMagazines; it gates editing, moving and
     * dragging of magazines.
     */
    private var isOwnProfile: Boolean = false
    private var itemActionListener: ItemActionListener? = null

    /**
     * Configures layout, spacing, adapter, span sizes, section-event handling and optional
     * dragging, all with the same columnCount.
     */
    init {
        val gridLayoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration2(recyclerView.context, columnCount))
        recyclerView.adapter = adapter
        // Header and info rows return columnCount, so they fill a whole row, while tiles return 1
        // and sit side by side.
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val viewType = adapter.getItemViewType(position)
                // Header rows (0) and the custom feed info row (3) take the full width
                return if (viewType != 0 && viewType != 3) {
                    1
                } else {
                    columnCount
                }
            }
        }

        // A new subscription is created each time the RecyclerView is attached to a window.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                // The filter and map steps keep only SectionRequest events, and observeOnMain
                // means gridItems is changed on the main thread, where the adapter also reads it.
                UserSession.instance()
                    .filter { it is SectionRequest }
                    .map { it as SectionRequest }
                    .bind(recyclerView)
                    .observeOnMain()
                    .doOnNext { event ->
                        when (event) {
                            is SectionUpdateRequest -> {
                                removeSectionItem(event.section)
                            }
                            is SectionFetchRequest -> {
                                updateBoardSection(event.section)
                            }
                        }
                    }
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}

        })

        // ReorderCallback gets the adapter as its listener, so canDrag, onItemMove and
        // onItemDropped below decide and carry out each drag.
        if (canReorderItems) {
            val callback = ReorderCallback(adapter, gridLayoutManager, true)
            ItemTouchHelper(callback).apply { attachToRecyclerView(recyclerView) }
        }
    }

    /**
     * Linear scan that checks only magazine and board tiles and scrolls to the first match; if no
     * item matches, the grid does not scroll.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in gridItems.indices) {
            val gridItem = gridItems[i]
            if (gridItem is MagazineTile) {
                if (gridItem.magazine.remoteid == remoteId) {
                    recyclerView.scrollToPosition(i)
                    return
                }
            } else if (gridItem is BoardItem) {
                if (gridItem.tocSection.remoteid == remoteId) {
                    recyclerView.scrollToPosition(i)
                    return
                }
            }
        }
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Used for profiles that are not the user's own, so no tile is editable or draggable; a null
     * list gives an empty grid.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        isOwnProfile = false
        gridItems.clear()
        magazineList?.let { list ->
            list.forEach { magazine ->
                gridItems.add(MagazineTile(magazine))
            }
        }
        adapter.notifyDataSetChanged()
    }

    fun setItemActionListener(listener: ItemActionListener?) {
        itemActionListener = listener
    }

    /**
     * Builds the grid in this order: own magazines, then contributor magazines, then boards or the
     * smart-magazine promo. A group's header is added only when some item comes before it, so with
     * no own magazines and two contributor magazines the contributors start at position 0 without
     * a header.
     */
    fun setMagazineLists(
        magazineList: List<Magazine>,
        contributorMagazineList: List<Magazine>,
        boardList: List<TocSection>
    ) {
        isOwnProfile = true
        gridItems.clear()
        magazineList.forEach { magazine -> gridItems.add(MagazineTile(magazine)) }
        if (!contributorMagazineList.isEmpty()) {
            if (gridItems.size > 0) {
                val contributorTitle = FlipboardManager.instance.resources.getString(R.string.contributor_magazines_title)
                gridItems.add(HeaderRow(contributorTitle))
            }
            contributorMagazineList.forEach { magazine -> gridItems.add(MagazineTile(magazine)) }
        }
        if (!boardList.isEmpty()) {
            // With custom feeds enabled, the whole board list collapses into a single promo item,
            // and boardCount is not set.
            if (FeatureSettingsFragment.isCustomFeedsEnabled) {
                if (gridItems.size > 0) {
                    val boardsTitle = FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)
                    gridItems.add(HeaderRow(boardsTitle))
                }
                gridItems.add(SmartMagazinesPromo())
            } else {
                boardCount = boardList.size
                if (gridItems.size > 0) {
                    val boardsTitle = FlipboardManager.instance.resources.getString(R.string.smart_magazines_title)
                    gridItems.add(HeaderRow(boardsTitle))
                }
                boardList.forEach { list -> gridItems.add(BoardItem(list)) }
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Only a magazine tile on the user's own profile whose author is the signed-in user counts as
     * editable; this check drives both "move to top" and drag permission.
     */
    private fun isEditableMagazine(melsaRixItem: MagazineGridItem): Boolean = isOwnProfile && melsaRixItem is MagazineTile && melsaRixItem.magazine.author.userid == FlipboardManager.instance.user.uid

    /**
     * Clicks on header rows and the promo are ignored, as are all clicks when no listener is set.
     */
    private fun notifyItemClicked(melsaRixItem: MagazineGridItem) {
        if (itemActionListener != null && (melsaRixItem is MagazineTile || melsaRixItem is BoardItem)) {
            itemActionListener!!.onItemAction(melsaRixItem)
        }
    }

    /**
     * Builds the overflow menu for one item: magazine tiles get move, edit and section entries,
     * board tiles get edit or personalize plus section entries, and headers and the promo get
     * none.
     */
    private fun showItemMenu(melsaRixItem: MagazineGridItem, position: Int, anchor: View) {
        val menu = ContextMenuPopup(activity, anchor)
        when (melsaRixItem) {
            is HeaderRow -> {
            }
            is SmartMagazinesPromo -> {
            }
            is MagazineTile -> {
                val magazine = melsaRixItem.magazine
                // Position 0 is already the top, so "move to top" is offered only for tiles below
                // it.
                if (isEditableMagazine(melsaRixItem) && position != 0) {
                    menu.addItem(R.string.action_sheet_move_to_top) { moveMagazineToTop(position, magazine) }
                }
                val section = FlipboardManager.instance.user.getSectionById(
                    magazine.remoteid,
                    magazine.feedType,
                    magazine.title,
                    magazine.service,
                    magazine.imageURL,
                    false
                )
                // Only the magazine's author gets the edit entry; the section is refreshed without
                // fetching new items before that entry is added.
                if (FlipboardManager.instance.user.uid == magazine.author.userid) {
                    SectionUpdater.refreshSection(section, fetchNewItems = false, commentary = false)
                    section.update()
                    val editTitle = StringFormatter.format(
                        activity.getString(R.string.action_sheet_edit_section_format),
                        magazine.title
                    )
                    menu.addItem(editTitle) { editMagazineSection(section, magazine) }
                }

                SectionMenuHelper.addSectionMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
            }
            is BoardItem -> {
                val tocSection = melsaRixItem.tocSection
                val boardId = tocSection.boardId
                // A board without a boardId gets no menu entries.
                if (boardId != null) {
                    var section = FlipboardManager.instance.user.findSectionByRemoteId(tocSection.remoteid)
                    // When the user has no section with this remote id, a new Section is built
                    // from the TOC entry and its feed type is set to "board".
                    if (section == null) {
                        section = Section(tocSection).also {
                            it.tocSection.feedType = "board"
                        }
                    }
                    val rootTopic = tocSection.rootTopic
                    // Boards without a root topic open the general section settings; boards with
                    // one open the board editor instead.
                    if (rootTopic == null) {
                        val editTitle = StringFormatter.format(
                            activity.getString(R.string.action_sheet_edit_section_format),
                            tocSection.title
                        )
                        menu.addItem(editTitle) { openSectionSettings(section) }
                    } else {
                        menu.addItem(R.string.magazine_menu_personalize) { openBoardEditor(section) }
                    }

                    SectionMenuHelper.addSectionMenuItems(menu, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
                }
            }
        }
        menu.show()
    }

    /**
     * Reorders the local list and the view first, then asks the server to place the magazine after
     * null, which is the top position.
     */
    private fun moveMagazineToTop(index: Int, magazine: Magazine) {
        gridItems.add(0, gridItems.removeAt(index))
        adapter.notifyItemMoved(index, 0)
        FlipboardManager.instance.contentService
            .api()
            .moveMagazineAfter(magazine.magazineTarget, null)
            .unwrap()
            .subscribe(ApiSubscriber())
    }

    private fun openSectionSettings(section: Section) {
        showSectionOptions(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun openBoardEditor(section: Section) {
        BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun editMagazineSection(section: Section, magazine: Magazine) {
        showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
    }

    private fun openNewMagazine() {
        Navigation.openFollowingOrCustomFeeds(activity, true, "profile")
    }

    /**
     * Removes the first board tile whose remote id matches the changed section. The count is kept
     * at or above zero, so when boards are shown as a promo and boardCount is 0, the listener
     * still receives 0.
     */
    private fun removeSectionItem(section: Section?) {
        val remoteId = section?.remoteId ?: return
        val item = gridItems.firstOrNull { it is BoardItem && it.tocSection.remoteid == remoteId }
        if (item != null) {
            gridItems.remove(item)
            adapter.notifyDataSetChanged()
            boardCount = (boardCount - 1).coerceAtLeast(0)
            onBoardRemovedListener?.invoke(boardCount)
        }
    }

    /**
     * Fetches the board's current details and swaps the matching tile for a new BoardItem at the
     * same index. An empty result, or a tile that is no longer in the grid, leaves the grid
     * unchanged.
     */
    private fun updateBoardSection(section: Section) {
        FlipboardManager.instance.contentService.api().getBoardInfo(section.boardId)
            .unwrap()
            .observeOnMain()
            .doOnNext { response ->
                val boardSection = response.results.firstOrNull() ?: return@doOnNext
                val item = gridItems.firstOrNull { it is BoardItem && it.tocSection.remoteid == section.remoteId }
                val index = gridItems.indexOf(item)
                if (item != null) {
                    gridItems[index] = BoardItem(boardSection)
                    adapter.notifyDataSetChanged()
                }
            }
            .subscribe(ApiSubscriber())
    }

    interface ItemActionListener {
        fun onItemAction(melsaRixItem: MagazineGridItem)
    }

    /**
     * Click listeners are set once when the holder is created, while melsaRixItem is replaced on
     * every bind, so a click always acts on the item most recently bound.
     */
    private inner class MagazineTileHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        private val tileView: MagazineTileView = itemView as MagazineTileView
        private val actionMenu: View
            get() = itemView.findViewById<View>(R.id.magazine_tile_options)!!
        private lateinit var melsaRixItem: MagazineGridItem
        private var position: Int = 0

        init {
            tileView.setOnClickListener { onTileClick(it) }
            actionMenu.setOnClickListener { onActionMenuClick(it) }
        }

        private fun onTileClick(view: View) {
            notifyItemClicked(melsaRixItem)
        }

        private fun onActionMenuClick(view: View) {
            // Uses the holder's current adapterPosition instead of the bound position, so the menu
            // sees the index after any drag moves; a holder with NO_POSITION opens no menu.
            adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { showItemMenu(melsaRixItem, it, actionMenu) }
        }

        fun bind(melsaRixItem: MagazineGridItem, position: Int) {
            this.melsaRixItem = melsaRixItem
            this.position = position
            // Tile colors cycle through the palette by position; with 4 colors, position 5 uses
            // color 1.
            val tileColors = SectionMenuHelper.colors[position % SectionMenuHelper.colors.size]
            tileView.bindGridItem(melsaRixItem, isOwnProfile, hasActionMenu, tileColors)
        }
    }

    /**
     * Full-width row for view type 3; its button opens the following or custom feeds screen.
     */
    private inner class CustomFeedInfoHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.custom_feed_info_item, parent, false)
        ) {

        private val button: TextView
            get() = itemView.findViewById<TextView>(R.id.custom_feed_info_item_button)!!

        init {
            button.setOnClickListener { onCustomFeedInfoClick(it) }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onCustomFeedInfoClick(view: View) {
            openNewMagazine()
        }
    }

    /**
     * Full-width row for view type 0 that shows a group title.
     */
    private inner class HeaderHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.magazine_grid_header, parent, false)
        ) {

        private val headerTextView: TextView
            get() = itemView.findViewById<TextView>(R.id.magazine_grid_header_text)!!

        fun bind(headerRow: HeaderRow) {
            headerTextView.text = headerRow.title
        }
    }

    private inner class MelsaRixAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderListener {

        /**
         * CustomFeedInfoHolder has no per-item data, so binding does nothing for it.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineTileHolder) {
                holder.bind(gridItems[position], position)
            } else if (holder is HeaderHolder) {
                holder.bind(gridItems[position] as HeaderRow)
            }
        }

        // View type 0 is a header row, 3 the custom feed info row, anything else a tile
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                0 -> HeaderHolder(parent)
                3 -> CustomFeedInfoHolder(parent)
                else -> MagazineTileHolder(parent)
            }

        /**
         * Only editable magazines can be picked up, so headers, boards, the promo and other users'
         * magazines stay in place.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean =
            isEditableMagazine(gridItems[viewHolder.adapterPosition])

        /**
         * Called for each step of the drag, so the list and the view move together one position at
         * a time; no server call is made until the item is dropped.
         */
        override fun onItemMove(
            draggedViewHolder: RecyclerView.ViewHolder,
            hoverOverViewHolder: RecyclerView.ViewHolder
        ) {
            val draggedItemAdapterPosition = draggedViewHolder.adapterPosition
            val hoverOverViewHolderAdapterPosition = hoverOverViewHolder.adapterPosition
            gridItems.add(hoverOverViewHolderAdapterPosition, gridItems.removeAt(draggedItemAdapterPosition))
            notifyItemMoved(draggedItemAdapterPosition, hoverOverViewHolderAdapterPosition)
        }

        /**
         * Runs once when the drag ends, after the list already shows the item at dropPosition. For
         * [A, Header, B, dragged] with dropPosition 3, subList(0, 3) yields B, so the magazine is
         * placed after B. With dropPosition 0, null places it at the top.
         */
        override fun onItemDropped(
            startDragPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            dropPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        ) {
            val magazine = (gridItems[draggedItemViewHolder.adapterPosition] as MagazineTile).magazine
            // The magazine is placed after the nearest magazine tile above the drop point,
            // skipping any header rows in between.
            val afterMagazine = if (dropPosition == 0) null else gridItems.subList(0, dropPosition).filterIsInstance<MagazineTile>().lastOrNull()?.magazine
            FlipboardManager.instance.contentService.api()
                .moveMagazineAfter(magazine
                    .magazineTarget, afterMagazine
                    ?.magazineTarget)
                .doOnComplete { refreshSections() }
                .unwrap()
                .subscribe(ApiSubscriber())
        }

        @Suppress("UNUSED_PARAMETER")
        override fun onActionStateChanged(actionState: Int) {
        }

        private fun refreshSections() {
            FlipboardManager.instance.user.fetchMagazines()
        }

        /**
         * The item's viewType decides the holder: 0 is a header, 3 the info row, and any other
         * value a magazine tile.
         */
        override fun getItemViewType(position: Int): Int = gridItems[position].viewType

        override fun getItemCount(): Int = gridItems.size
    }
}
