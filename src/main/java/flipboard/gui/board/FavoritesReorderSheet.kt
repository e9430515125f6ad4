/*
 * Shows a bottom sheet listing the user's home favorites and hidden sections, where favorites can
 * be dragged into a new order and sections can be removed, deleted, hidden for good or unhidden.
 * An initial CacheManager load and a stream of cache update events both feed updateItems, which
 * rebuilds the shared items list that ReorderAdapter renders and also rearranges during drags. The
 * ItemTouchHelper drives the adapter's drag hooks, and on drop the new order is sent to
 * CacheManager.reorderSections. show() must run before any row action that dismisses the sheet,
 * because dialog is only assigned there. When a dismiss listener is supplied, rows cannot be
 * reordered, and a successful remove or delete invokes the listener and closes the sheet.
 */
package flipboard.gui.board

import app.usage.UsageEvents
import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import dialog.LoadingDialog
import app.math.StringFormatter
import app.math.observeOnMain
import app.math.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ContextMenuPopup
import flipboard.io.CacheManager
import flipboard.io.FavoritesAndOptOuts
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import reorder.ReorderCallback
import ads.reporting.FavoritesReorderItemView
import sections.confirmDeleteSection
import ads.reporting.submitEditUsage
import app.rx.ApiSubscriber
import subscriptions.bindToActivity
import flipboard.gui.bindToView
import app.ads2.flipboardActivity

/**
 * navMethod is reported as the target in the dismiss event and in the edit-usage events. A
 * non-null onItemRemovedDismissListener switches the sheet into a mode that closes it after an
 * item is removed.
 */
class FavoritesReorderSheet(
    val activity: FlipboardActivity,
    private val navMethod: UsageEvent.MethodEventData,
    private val onItemRemovedDismissListener: (() -> Unit)? = null
) {
    /**
     * Inflated without a parent, so this root view gets its container only when show() sets it as
     * the bottom sheet's content.
     */
    private val view: View = LayoutInflater.from(activity)
        .inflate(R.layout.favorites_reorder_view, null)
    /**
     * Assigned only in show(), so the personalize button and the removal callbacks that dismiss it
     * need show() to have been called first.
     */
    private lateinit var dialog: Dialog
    private val countView: TextView = view.findViewById<TextView>(R.id.favorites_reorder_count)!!
    private val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.favorites_reorder_recycler_view)!!
    /**
     * Flat list backing the adapter: the Cover Stories row first, then the favorites, then, if any
     * exist, a hidden-section header followed by the opt-outs. Adapter positions index straight
     * into this list.
     */
    private val items = mutableListOf<SidebarItem>()
    private val adapter = ReorderAdapter()
    /**
     * Set by a drop or by any tap on a remove button, and reported as success 1 or 0 when the
     * sheet is dismissed.
     */
    private var reordered = false
    /**
     * Remote ids of hidden sections already logged, so the display_item event fires once per sheet
     * instance rather than on every rebind.
     */
    private val hiddenIdsShown = mutableSetOf<String>()
    private val hasDismissListener: Boolean = onItemRemovedDismissListener != null

    private val touchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // The subscription is tied to the view's lifetime, and each CacheUpdatedEvent rebuilds the
        // list. Any other cache event type is ignored.
        CacheManager.bus.cacheEvents()
            .bindToView(view)
            .subscribeOnIo()
            .doOnNext { event ->
                if (event is CacheManager.CacheEvent.CacheUpdatedEvent) {
                    updateItems(event.cache.favorites, event.cache.optOuts)
                }
            }
            .subscribe(ApiSubscriber())

        // Initial fill of the list. On error the stack trace is printed and the list keeps
        // whatever it already holds.
        CacheManager.favoritesAndOptOuts()
            .observeOnMain()
            .subscribeOnIo()
            .subscribe(object : ApiSubscriber<FavoritesAndOptOuts>() {
                override fun onResult(result: FavoritesAndOptOuts) {
                    updateItems(result.favorites, result.optOuts)
                }

                override fun onError(throwable: Throwable) {
                    throwable.printStackTrace()
                }
            })

        // The adapter is passed as the listener whose canDrag, onItemMove and onItemDropped handle
        // the gestures.
        val touchCallback = ReorderCallback(
            adapter,
            layoutManager,
            false
        )
        // Kept as a field so the row handles can start a drag directly from a touch.
        touchHelper = ItemTouchHelper(touchCallback).also { it.attachToRecyclerView(recyclerView) }
    }

    /**
     * Builds a new BottomSheetDialog on each call and stores it in dialog, which later dismiss
     * calls use. Then it logs an enter event for the sheet.
     */
    fun show() {
        val sheet = BottomSheetDialog(activity).apply {
            setContentView(view)
            setOnDismissListener { di -> logDismiss(di) }
        }
        dialog = sheet
        sheet.show()

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
            submit()
        }
    }

    /**
     * The DialogInterface is not used. Success is 1 if any reorder or remove tap happened while
     * the sheet was open, even if a menu opened by that tap was later cancelled.
     */
    private fun logDismiss(di: DialogInterface) {
        UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
            set(UsageEvent.CommonEventData.target_id, navMethod)
            submit()
        }
    }

    /**
     * Replaces the whole list each time. For example, favorites [A, B] where B is a dynamic feed,
     * plus optOuts [C], give items [Cover Stories, A, B, header, C], and the counter shows 1 of
     * the configured maximum because dynamic feeds are not counted.
     */
    private fun updateItems(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()

        // Add "Cover Stories" manually
        items.add(SidebarItem.SectionToggleItem(FlipboardManager.instance.user.coverStories, true))

        // Favorites
        items.addAll(favorites.map { SidebarItem.SectionToggleItem(it, isFavorite = true) })

        // With no opt-outs, neither the header nor any hidden rows are added.
        if (optOuts.isNotEmpty()) {
            items.add(SidebarItem.TitleItem(R.string.hidden_item_text_hidden))
            items.addAll(optOuts.map { SidebarItem.SectionToggleItem(it, isFavorite = false) })
        }

        // A full refresh, because every item may have changed position or identity.
        adapter.notifyDataSetChanged()

        // Update Count Indicator
        countView.text = StringFormatter.format(
            activity.getString(R.string.x_of_y),
            favorites.count { it.sectionMetadata.dynamicFeed.not() },
            ConfigManager.getConfig().maxFavoritesCount
        )
    }

    // Adapter
    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ReorderCallback.Listener {

        /**
         * Drag state changes need no handling here.
         */
        override fun onActionStateChanged(actionState: Int) {
        }

        /**
         * Moves the item locally with every step of the drag. For example, moving position 1 to
         * position 3 turns [Cover, A, B, C] into [Cover, B, C, A]. Nothing is sent to the server
         * until the drop.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = targetViewHolder.adapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }


        /**
         * Shows a loading dialog, marks the sheet as reordered, and sends the start and drop
         * positions to CacheManager, translated from adapter positions into indexes among the
         * reorderable favorites.
         */
        override fun onItemDropped(
            startDragPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            dropPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        ) {
            // Shown under the tag "reordering". The doFinally below dismisses it whether the
            // request succeeds or fails.
            val loadingDialog = LoadingDialog().apply {
                setMessage(R.string.reordering_process)
                show(this@FavoritesReorderSheet.activity, "reordering")
                reordered = true
            }

            // Positions are sent as indexes among the reorderable favorites only
            val favorites = items
                .filterIsInstance<SidebarItem.SectionToggleItem>()
                .filter { it.section.sectionMetadata.dynamicFeed.not() && it.section.isCoverStories.not() }

            // Bound to the activity's lifetime. UploadErrorObserver receives the outcome.
            CacheManager.reorderSections(
                favorites.indexOf(items[startDragPosition]),
                favorites.indexOf(items[dropPosition])
            )
                .observeOnMain()
                .subscribeOnIo()
                .doFinally {
                    loadingDialog.dismiss()
                }
                .bindToActivity(activity)
                .subscribe(UploadErrorObserver(this@FavoritesReorderSheet))
        }

        /**
         * Only section rows whose last bind marked them reorderable can be dragged, so the header,
         * Cover Stories, dynamic feeds and hidden rows stay in place.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is SectionItemHolder && viewHolder.isReorderable
        }

        /**
         * Type 1 is the hidden-section header. Types 2 and 3 share the section row holder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> HiddenHeaderHolder(parent)
                else -> SectionItemHolder(parent)
            }
        }


        override fun getItemCount(): Int = items.size

        /**
         * Favorites and hidden sections share one holder but get separate view types, so
         * RecyclerView recycles them in separate pools.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is SidebarItem.TitleItem -> 1
                is SidebarItem.SectionToggleItem -> if (item.isFavorite) 2 else 3
            }
        }

        /**
         * A holder and item of mismatched kinds are left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is SectionItemHolder && item is SidebarItem.SectionToggleItem) {
                holder.bind(item.section, item.isFavorite)
            } else if (holder is HiddenHeaderHolder && item is SidebarItem.TitleItem) {
                holder.titleView.setText(item.titleRes)
            }
        }

        inner class SectionItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val reorderItemView = itemView as FavoritesReorderItemView
            /**
             * Recomputed on every bind and read by canDrag.
             */
            var isReorderable = true
                private set

            /**
             * Each row fills the list's width and uses a fixed height taken from resources.
             */
            init {
                // Full width, fixed row height from resources.
                val height = itemView.context.resources
                    .getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }

            /**
             * Sets visibility, icons, the image and every click listener on each bind, so a
             * recycled row always acts on the section it currently shows.
             */
            fun bind(section: Section, isFavorite: Boolean) {
                val sectionId = section.remoteId
                // Log each hidden section only once per sheet
                if (!isFavorite && hiddenIdsShown.contains(sectionId).not()) {
                    hiddenIdsShown.add(sectionId)
                    UsageEvents.createSectionEvent(
                        UsageEvent.EventCategory.general,
                        UsageEvent.EventAction.display_item,
                        section
                    ).apply {
                        set(
                            UsageEvent.CommonEventData.type,
                            UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed
                        )
                        submit()
                    }
                }

                // True only for a non-dynamic favorite other than Cover Stories, and only when no
                // dismiss listener was given. Every hidden section is false.
                isReorderable = !section.isCoverStories && !section.sectionMetadata.dynamicFeed && isFavorite && !hasDismissListener

                // Cover Stories can never be removed, so its remove button is not shown.
                reorderItemView.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                // INVISIBLE keeps the handle's space, so non-draggable rows stay aligned with
                // draggable ones. In dismiss-listener mode the handle is GONE on every row.
                reorderItemView.reorderHandleView.visibility = if (isReorderable) View.VISIBLE else if (hasDismissListener) View.GONE else View.INVISIBLE
                // Edit controls appear only for personalizable sections that are not hidden, and
                // never in dismiss-listener mode.
                val showEdit = section.isPersonalizable && section.isHiddenSection.not() && !hasDismissListener
                reorderItemView.titleIconView.visibility = if (showEdit) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (showEdit) View.VISIBLE else View.GONE
                // The same button removes a favorite or adds a hidden section back, so only its
                // icon changes.
                if (isFavorite) {
                    reorderItemView.removeButton.setImageResource(R.drawable.dismiss)
                } else {
                    reorderItemView.removeButton.setImageResource(R.drawable.reorder_add)
                }
                reorderItemView.titleTextView.text = section.displayTitle
                // Without a preview image, the default magazine image URL from the config is
                // loaded.
                val previewImage = section.feedItem?.availableImage
                if (previewImage != null) {
                    ImageLoader.with(activity).load(previewImage).fit().into(reorderItemView.itemImageView)
                } else {
                    ImageLoader.with(activity).loadUrl(ConfigManager.getConfig().defaultMagazineImageURLString).fit().into(reorderItemView.itemImageView)
                }
                // Closes the sheet before opening the customize screen with the edit_home source.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    BoardCustomizePresenter.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }
                // The menu depends on the row. A dynamic favorite gets a hide-permanently popup, a
                // board that is not hidden gets remove or delete choices, and any other favorite
                // goes straight to the remove confirmation. A hidden dynamic feed is unhidden at
                // once.
                reorderItemView.removeButton.setOnClickListener { view ->
                    reordered = true

                    if (isFavorite) {
                        when {
                            section.sectionMetadata.dynamicFeed -> {
                                UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section).apply {
                                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                                    submit()
                                }

                                ContextMenuPopup(activity, view).apply {
                                    addItem(R.string.hide_permanently) { hideForever(section) }
                                    show()
                                }
                            }

                            section.isBoard && !section.isHiddenSection -> {
                                ContextMenuPopup(activity, view).apply {
                                    addTextItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                                        showRemoveMenu(section)
                                    }
                                    addTextItem(activity.getString(R.string.action_sheet_delete_section)) {
                                        deleteSection(section)
                                    }
                                    show()
                                }
                            }

                            else -> {
                                showRemoveMenu(section)
                            }
                        }
                    } else {
                        if (section.sectionMetadata.dynamicFeed) {
                            UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action,
                                section).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                                submit()
                            }
                            // The activity's loading dialog is shown before the unhide request,
                            // and the activity is refreshed in doFinally on success or failure.
                            activity.loadingDialog.show()
                            CacheManager.SectionRepository.unhideSection(section)
                                .subscribeOnIo()
                                .bindToView(this@FavoritesReorderSheet.view)
                                .doFinally { refreshAfterUnhide() }
                                .subscribe(ApiSubscriber())
                        }
                    }
                }
                // The drag starts on ACTION_DOWN on the handle, with no long-press. Returning
                // false leaves the touch event unconsumed.
                reorderItemView.reorderHandleView.setOnTouchListener { view, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        touchHelper.startDrag(this)
                    }
                    false
                }

            }

            /**
             * The confirmation and the delete are handled by confirmDeleteSection, which receives
             * onSectionsSaved as its callback with the resulting lists.
             */
            fun deleteSection(section: Section) {
                confirmDeleteSection(section, activity, section.sectionId, navMethod, "edit_home", ::onSectionsSaved)
            }

            /**
             * Rebuilds the list from the saved lists. In dismiss-listener mode it then notifies
             * the listener and closes the sheet.
             */
            fun onSectionsSaved(newFavoritesList: List<Section>, newOptOutsList: List<Section>) {
                updateItems(newFavoritesList, newOptOutsList)
                if (hasDismissListener) {
                    onItemRemovedDismissListener?.invoke()
                    dialog.dismiss()
                }
            }

            /**
             * Reloads the whole activity after the unhide attempt, whatever its result.
             */
            private fun refreshAfterUnhide() {
                activity.refresh()
            }

            /**
             * The confirm event is submitted as soon as the request is subscribed, not when it
             * completes.
             */
            private fun hideForever(section: Section) {
                activity.loadingDialog.show()
                CacheManager.SectionRepository.hideSectionForever(section)
                    .subscribeOnIo()
                    .bindToView(this@FavoritesReorderSheet.view)
                    .doFinally { refreshAfterHideForever() }
                    .subscribe(ApiSubscriber())

                UsageEvents.createSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                    submit()
                }
            }

            /**
             * Reloads the whole activity after the hide attempt, whatever its result.
             */
            private fun refreshAfterHideForever() {
                activity.refresh()
            }

            /**
             * Shows a sheet to confirm removing the section from home, then removes it.
             */
            fun showRemoveMenu(section: Section) {
                ActionSheetBuilder().apply {
                    setTitleRes(R.string.action_sheet_remove_from_home)
                    setPositiveButtonRes(R.string.remove_button)
                    setNegativeButtonRes(R.string.cancel_button)
                    setListener(object : DialogActionListener() {
                        // The removal starts when the confirm button is pressed.
                        override fun onPositive(dialogFragment: DialogFragment) {
                            // The "carousel" argument is passed through unchanged. A successful
                            // result arrives as a pair of favorites and opt-outs: it logs the edit
                            // with 1, rebuilds the list and, in dismiss-listener mode, closes the
                            // sheet. An error logs the edit with 0.
                            CacheManager.SectionRepository.removeSectionFromHome(section, "carousel")
                                .observeOnMain()
                                .subscribeOnIo()
                                .bindToActivity(itemView.flipboardActivity)
                                .doOnNext { (favorites, optOuts) ->
                                    section.submitEditUsage(UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    updateItems(favorites, optOuts)
                                    if (hasDismissListener) {
                                        onItemRemovedDismissListener?.invoke()
                                        this@FavoritesReorderSheet.dialog.dismiss()
                                    }
                                }.doOnError {
                                    section.submitEditUsage(UsageEvent.EventDataType.remove_from_home, navMethod,
                                        "edit_home", 0)
                                }
                                .subscribe(ApiSubscriber())
                        }
                    })
                    show(itemView.flipboardActivity, "remove_from_home")
                }
            }

        }

        /**
         * The header layout's root view must be a TextView, because titleView casts itemView to
         * one.
         */
        private inner class HiddenHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.favorites_reorder_hidden_header, parent, false)
        ) {
            val titleView = itemView as TextView
        }
    }

}
