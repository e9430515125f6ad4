/*
 * Builds a home sub-tab from plain views: a pull-to-refresh list with a centred text layered over
 * it for when there are no items. The section's items are copied into feedItems at creation and
 * after every section event, and the adapter reads only that copy. A reload asks the section to
 * load and clears the unread counts at once. Opening the tab logs an enter event and then reloads,
 * by force when a sub tab is named.
 */
package app.notifications

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ads2.Navigation
import app.math.observeOnMain
import app.rx.ApiSubscriber
import app.rx.bindTo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SubTabHost
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The notifications page of home: the items of the user's notifications feed, newest first, in a
 * list that is pulled to refresh. Tapping an item opens what it is about.
 */
class NotificationsContainerView(private val activity: FlipboardActivity) : SubTabHost {

    /** The notifications feed that this page shows. */
    val section: Section = NotificationsManager.instance.notificationsSection

    /** The notifications now in the list. */
    val feedItems: MutableList<FeedItem> = ArrayList()

    private val listAdapter = NotificationsAdapter()
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        adapter = listAdapter
    }
    private val emptyView = TextView(activity).apply {
        setText(R.string.content_guide_notifications_section_display_name)
        gravity = Gravity.CENTER
    }
    private val refreshLayout = SwipeRefreshLayout(activity).apply {
        addView(recyclerView)
        // A pull always forces a reload.
        setOnRefreshListener { refresh(true) }
    }

    override val view: View = FrameLayout(activity).apply {
        addView(refreshLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the refresh layout, so the empty text draws on top of the list; showItems
        // hides it whenever there are items.
        addView(emptyView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    init {
        // The list follows the feed: each finished update replaces what it shows.
        section.sectionEvents.events()
            .observeOnMain()
            .doOnNext { showItems() }
            .bindTo(view)
            .subscribe(ApiSubscriber())
        // The first fill runs directly, so items already in the section show before any event
        // arrives.
        showItems()
    }

    private fun showItems() {
        // Any section event, whatever its kind, ends the spinner and rebuilds the whole list from
        // the section.
        refreshLayout.isRefreshing = false
        feedItems.clear()
        feedItems.addAll(section.items)
        // notifyDataSetChanged redraws every row, because the copy is replaced as a whole rather
        // than diffed.
        listAdapter.notifyDataSetChanged()
        emptyView.visibility = if (feedItems.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Loads the feed again ([force]) or when it is stale; the server then counts all as read. */
    private fun refresh(force: Boolean) {
        if (force) {
            section.refreshSection(false, false)
        } else {
            section.update()
        }
        // Unread counts are cleared as soon as the reload is requested, not after it completes.
        NotificationsManager.instance.markAllRead()
    }

    /** The page has no tabs of its own: any sub tab shows the list from its top, reloaded. */
    fun selectSubTab(targetSubTabId: String?) {
        recyclerView.scrollToPosition(0)
        refresh(true)
    }

    override fun openSubTab(targetSubTabId: String?, navFrom: String?) {
        // The enter event carries the section id and where the user came from, and it is sent
        // before any reload.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        // A named sub tab forces a reload, while opening without one reloads only a stale feed.
        if (targetSubTabId != null) {
            selectSubTab(targetSubTabId)
        } else {
            refresh(false)
        }
    }

    override fun close() {
        refreshLayout.isRefreshing = false
    }

    private inner class NotificationsAdapter : RecyclerView.Adapter<NotificationViewHolder>() {
        /**
         * Counts the local copy, not section.items, so the list and its adapter stay in step
         * between events.
         */
        override fun getItemCount(): Int = feedItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder =
            NotificationViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            holder.bind(feedItems[position])
        }
    }

    private inner class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById<TextView>(android.R.id.text1)!!
        private val textView: TextView = itemView.findViewById<TextView>(android.R.id.text2)!!

        fun bind(item: FeedItem) {
            // With a title, the title goes on top and the plain text below. Without one, the plain
            // text moves to the top line and the second line is emptied.
            titleView.text = item.strippedTitle ?: item.plainText
            textView.text = if (item.strippedTitle != null) item.plainText else null
            itemView.setOnClickListener { Navigation.openFeedItem(activity, item, "notifications") }
        }
    }
}
