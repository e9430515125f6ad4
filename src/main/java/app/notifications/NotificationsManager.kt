/*
 * Keeps one shared holder for the notifications section and a map of unread counts per service.
 * The counts are replaced as a whole under a lock on the map, and every change is followed by an
 * event on the user's task queue.
 */
package app.notifications

import flipboard.service.DefaultUserScope
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession

/**
 * The user's notifications: the notifications feed (a section that is not among the user's
 * followed sections) and the unread counts that the server reports for each service.
 */
class NotificationsManager {
    /**
     * LinkedHashMap keeps services in the order they were put in, and the map itself serves as the
     * lock for every read and write.
     */
    private val unreadCounts = LinkedHashMap<String, Int>()

    /** The feed of the signed-in user's notifications. */
    val notificationsSection: Section by lazy {
        // Created on first access only, and later calls get the same section.
        Section(NOTIFICATIONS_FEED_ID, null, null, "flipboard", null, false)
    }

    /** All unread notifications, over every service. */
    val unreadTotal: Int
        get() = synchronized(unreadCounts) { unreadCounts.values.sum() }

    /** The notifications feed when [feedId] is its id, else null. */
    fun findSectionByFeedId(feedId: String?): Section? =
        if (feedId == NOTIFICATIONS_FEED_ID) notificationsSection else null

    /**
     * Stores the server's unread counts (by service) and tells the screens that show the count
     * through the user's event stream.
     */
    fun updateUnreadCounts(counts: Map<String, Int>?) {
        synchronized(unreadCounts) {
            // Clearing before copying means services missing from the new map no longer count; a
            // null map clears all counts.
            unreadCounts.clear()
            counts?.let { unreadCounts.putAll(it) }
        }
        // The event is emitted outside the lock, after the new counts are in place.
        UserSession.taskQueue.emit(DefaultUserScope(FlipboardManager.instance.user))
    }

    /** Once the notifications are seen, none of them count as unread any more. */
    fun markAllRead() {
        updateUnreadCounts(emptyMap())
    }

    companion object {
        const val NOTIFICATIONS_FEED_ID = "auth/flipboard/notifications"

        @JvmStatic
        val instance: NotificationsManager by lazy { NotificationsManager() }
    }
}
