/*
 * Turns incoming push messages into Android tray notifications, or drops and reports them when
 * they fail the actor, magazine, content or uid checks. handleMessage runs the checks and then
 * display picks a stack key, loads that stack's earlier messages from a disk-backed JSON cache and
 * chooses an inbox, big-picture or large-icon style. Stacking is done only for messages without an
 * actionURL: these are appended to the cached list for their stack and shown together, while
 * messages with a URL each get a fresh id. The cache also keeps the list of magazine ids that maps
 * each magazine to its own stack. dismiss and clearAll remove cached entries and cancel tray
 * entries.
 */
package flipboard.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.reflect.TypeToken
import flipboard.abtest.ExperimentManager
import flipboard.core.R
import flipboard.json.JsonFileStore
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.FlipLog
import app.math.PendingIntentFlags
import app.math.RxUtils
import flipboard.io.DiskCache
import flipboard.io.KeyValueCache

/**
 * Displays Flipboard notifications in Android's notifications tray, leveraging the many display styles available.
 */
object NotificationDispatcher {

    /**
     * Created on first access by createCache. Holds one message list per stack key, plus the
     * magazine id list under MAGAZINE_ID_LIST_KEY.
     */
    private val cache: KeyValueCache by lazy { createCache() }

    fun handleMessage(context: Context, message: NotificationMessage) {
        // Every message is reported as received before any check, so counts of received minus
        // dropped give the displayed ones.
        reportReceived(message.actionURL, message.usage_event_type)

        val group = message.group
        val groupActor = group.actor

        /// Making sure notifications actor is not muted
        if (groupActor != null && groupActor.isMuted) {
            reportDropped("muted", message.actionURL, message.usage_event_type)
            return
        }

        /// Making sure notification actor is in the group
        if (message.isOfKnownType && group.actor == null) {
            reportDropped("missing actor", message.actionURL, message.usage_event_type)
            return
        }

        /// Making sure the group is for a magazine if the type is on addedPost
        if (group.type == "addedPost" && group.magazine == null) {
            reportDropped("missing magazine", message.actionURL, message.usage_event_type)
            return
        }

        // Handle messages targeted by uid unless the message asks to ignore the uid
        val ignoreUid = "true".equals(message.ignoreUid, ignoreCase = true)
        // A message is shown only when its content text is non-blank and either ignoreUid is
        // "true" in any case (for example "TRUE") or its uid equals the signed-in user's uid. A
        // null uid fails unless the uid is ignored.
        val contentText = message.getContentText(context)
        val valid = !contentText.isNullOrBlank() && (
                ignoreUid || message.uid != null && message.uid == FlipboardManager.instance.user.uid)
        if (valid) {
            display(context, message)
        } else {
            // The reason is chosen from the text alone: blank text gives "no message", and
            // otherwise the failure must have come from the uid test, so "bad uid".
            val hasContent = !message.getContentText(context).isNullOrBlank()
            reportDropped(
                if (hasContent) "bad uid" else "no message",
                message.actionURL, message.usage_event_type
            )

            val log = FlipLog.current()
            if (log.isEnabled()) {
                val tag = FlipLog.tag()
                // When the current log is not the main one, its name is added to the tag, for
                // example "tag: name".
                val logTag = if (log !== FlipLog.main) "$tag: ${log.name()}" else tag
                Log.w(logTag, "unable to display notification: (uid=${message.uid}): $message [${message.actionURL}]")
            }
        }

    }

    private fun display(context: Context, message: NotificationMessage) {
        // Stack keys are 1 for followedYou and 2 for sharedWithYou, 101 and up for one magazine
        // each, and 6 for everything else or unknown types.
        val stackKey: Int

        /**
         * If a push carries flab_experiment_id and flab_cell_id, set the experiment
         * cell info for that id on the client.
         */

        val experimentId = message.flab_experiment_id
        val cellId = message.flab_cell_id
        // The client experiment is set only when both the experiment id and the cell id are
        // present.
        if (experimentId != null && cellId != null) {
            ExperimentManager.setClientExperiment(experimentId, cellId)
        }

        // The extras bundle carries the receive time, the URL and the normalized usage type. The
        // branches below may overwrite the type and add number_items before it is handed to the
        // notification.
        val bundle = Bundle().apply {
            putLong("timeReceived", System.currentTimeMillis())
            message.actionURL?.let {
                putString(UsageEvent.CommonEventData.url.toString(), it)
            }
            val usageType = message.usage_event_type?.let { RxUtils.normalize(it) }
            putString(UsageEvent.CommonEventData.type.toString(), usageType)
        }

        if (message.isOfKnownType) {
            stackKey = when (message.group.type) {
                "followedYou" -> 1
                "sharedWithYou" -> 2
                /** Each magazine gets its own notification stack in the tray */
                "addedPost" -> {
                    // Find or assign the magazine a stack in the tray
                    message.group.magazine.magazineId?.let { id ->
                        val magazineIds = cache.get(MAGAZINE_ID_LIST_KEY, MagazineIdListType())
                            ?: ArrayList()
                        // The magazine's stack key is its index in the persisted id list plus 101.
                        // With list ["a","b"], id "b" gives 102, and a new id "c" is appended,
                        // saved and gets 2 + 101 = 103.
                        var position = magazineIds.indexOf(id)
                        if (position >= 0) {
                            position += 101
                        } else {
                            position = magazineIds.size + 101
                            magazineIds.add(id)
                            cache.put(MAGAZINE_ID_LIST_KEY, magazineIds)
                        }
                        position
                    } ?: 6
                }
                else -> 6
            }
        } else {
            stackKey = 6
        }
        // Earlier messages of the same stack, or an empty list when nothing is cached yet.
        val notifications = cache.get(notificationKey(stackKey), NotificationMessageListType())
            ?: ArrayList()

        var notification: BaseNotification = when {
            // Only messages without an actionURL join the stack list. The inbox and single-message
            // styles here receive stackKey where the URL branches receive a fresh id.
            message.actionURL.isNullOrBlank() -> {
                notifications.add(message)
                if (message.isOfKnownType) {
                    var image: String? = null
                    // With one message the actor's image is used. With more, the type is replaced
                    // by the group type and a display_group event is sent with the stack size.
                    if (notifications.size == 1) {
                        image = message.group.actor.image
                    } else {
                        // break apart metrics by type
                        bundle.putString(
                            UsageEvent.CommonEventData.type.toString(),
                            message.group.type
                        )
                        reportDisplayGroup(notifications.size, message.group.type)
                    }
                    bundle.putInt(UsageEvent.CommonEventData.number_items.toString(), notifications.size)
                    InboxStyleNotification(stackKey, message.actionURL, image,
                        buildTitle(context, stackKey, notifications),
                        toContentTexts(context, notifications), bundle)
                } else {
                    bundle.putInt(UsageEvent.CommonEventData.number_items.toString(), notifications.size)
                    // A stack of one unknown-type message uses the big-picture style when a large
                    // image exists, else the large-icon style. Both use buildTitle as their text.
                    if (notifications.size == 1) {
                        if (message.largeImage != null)
                            BigPictureNotification(stackKey, message.getContentTitle(context),
                                buildTitle(context, stackKey, notifications), message.actionURL,
                                message.largeImage, message.dateSent, bundle)
                        else
                            LargeIconNotification(stackKey, message.getContentTitle(context),
                                buildTitle(context, stackKey, notifications), message.actionURL,
                                message.smallImage, message.dateSent, bundle)
                    } else {
                        // Not of known type. Save bundle with breakouts by type.
                        val notification = InboxStyleNotification(stackKey, message.actionURL,
                            buildTitle(context, stackKey, notifications),
                            toContentTexts(context, notifications), bundle)
                        bundle.putString(
                            UsageEvent.CommonEventData.type.toString(),
                            message.group.type
                        )
                        reportDisplayGroup(notifications.size, message.group.type)
                        notification
                    }
                }
            }
            // The post-increment uses the current counter value as this notification's id and
            // advances it for the next one.
            message.largeImage != null -> BigPictureNotification(BaseNotification.nextNotificationId++,
                message.getContentTitle(context), message.getContentText(context),
                message.actionURL, message.largeImage, message.dateSent, bundle
            )
            else -> LargeIconNotification(BaseNotification.nextNotificationId++,
                message.getContentTitle(context), message.getContentText(context),
                message.actionURL, message.smallImage, message.dateSent, bundle
            )
        }

        var channelId = "general_flipboard"
        // Single notifications with an action URL may expire and may go to the breaking news channel
        if (!message.actionURL.isNullOrBlank()) {
            // Only notifications with an actionURL can expire, and only when expireAt is positive.
            if (message.expireAt > 0)
                notification = ExpiringNotification(notification, message.expireAt)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val bundle = Bundle().apply { putString(
                    "item_name", message.title
                ) }
                FlipboardManager.instance.analytics.logEvent("breaking_news_notification", bundle)
            }

            // The breaking_news channel needs API 26 or later and the remote config flag.
            // Otherwise general_flipboard is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                FirebaseRemoteConfig.getInstance().getBoolean("show_in_breaking_news_channel"))
                channelId = "breaking_news"
        }

        // Set user dismiss delete callback
        val intent = Intent(context, ClearNotificationReceiver::class.java)
        // The request code equals the notification id, so each id has its own delete
        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        intent.putExtra("extra_clear_id", notification.notificationId)
        val pendingIntent = PendingIntent.getBroadcast(context, // context
            notification.notificationId, // requestCode
            intent, // intent
            PendingIntentFlags.withMutability(PendingIntent.FLAG_CANCEL_CURRENT, false))
        notification.setDeleteIntent(pendingIntent)

        notification.show(context, channelId)

        // The stack list is saved after showing. For messages with an actionURL it is written back
        // unchanged.
        cache.put(notificationKey(stackKey), notifications)
    }

    /*
        Build notification contents
    */

    /**
     * Helper to build the message content when there are multiple messages in the group.
     */
    private fun buildTitle(context: Context, stacKey: Int, notificationMessages: List<NotificationMessage>): String {
        // For a followedYou stack of 3, the result is the followed_multiple string with the first
        // actor's name and "2", the count of others.
        val numNotifications = notificationMessages.size
        return when (stacKey) {
            1 ->
                when (numNotifications) {
                    1 -> notificationMessages[0].getContentText(context)
                    2 -> context.getString(R.string.notification_title_followed_two, notificationMessages[0].group.actor.name, notificationMessages[1].group.actor.name)
                    else -> context.getString(R.string.notification_title_followed_multiple, notificationMessages[0].group.actor.name, (numNotifications - 1).toString())
                }

            2 ->
                when (numNotifications) {
                    1 -> notificationMessages[0].getContentText(context)
                    2 -> context.getString(R.string.notification_title_shared_two, notificationMessages[0].group.actor.name, notificationMessages[1].group.actor.name)
                    // More than two
                    else -> context.getString(R.string.notification_title_shared_multiple, notificationMessages[0].group.actor.name, (numNotifications - 1).toString())
                }

            else ->
                if (stacKey >= 101) {
                    if (numNotifications == 1)
                        notificationMessages[0].getContentText(context)
                    else
                        context.getString(R.string.notification_title_added_post_multiple, numNotifications.toString(), notificationMessages[0].group.magazine.magazineText)
                } else if (numNotifications == 1) {
                    notificationMessages[0].getContentText(context)
                } else
                    context.getString(R.string.number_new_notifications, numNotifications.toString())
        }
    }

    /**
     * Convenient method to convert a NotificationMessage list to their text-only representation.
     */
    private fun toContentTexts(context: Context, messages: List<NotificationMessage>): Array<String> =
            messages.map { it.getContentText(context) }.toTypedArray()

    @JvmStatic
    fun dismiss(context: Context, notificationId: Int) {
        cache.remove(notificationKey(notificationId))
        BaseNotification.cancelNotification(context, notificationId)
    }

    fun clearAll(context: Context) {
        // Empties the whole cache, including the magazine id list, so magazine stacks are numbered
        // again from 101 afterwards.
        cache.clear()
        ContextCompat.getSystemService(context, NotificationManager::class.java)?.cancelAll()
    }

    /**
     * Gives the cache the full generic type, ArrayList<NotificationMessage>, which a plain class
     * reference would lose to erasure.
     */
    @SuppressWarnings("WeakerAccess")
    internal class NotificationMessageListType : TypeToken<ArrayList<NotificationMessage>>()

    @SuppressWarnings("WeakerAccess")
    internal class MagazineIdListType : TypeToken<ArrayList<String>>()

    /*
        Usage events
    */

    private fun reportReceived(url: String?, type: String?) {
        /**
         * Logs a push_message event with method "received", the URL and the raw usage type.
         */
        create(EventAction.system_notification, EventCategory.push_message)
                .set(CommonEventData.method, "received")
                .set(CommonEventData.url, url)
                .set(CommonEventData.type, type)
                .submit()
    }

    /**
     * Same event shape as reportReceived, with method "dropped" and the reason stored in
     * item_type.
     */
    private fun reportDropped(reason: String, url: String?, type: String?) {
        create(EventAction.system_notification, EventCategory.push_message)
                .set(CommonEventData.method, "dropped")
                .set(CommonEventData.url, url)
                .set(CommonEventData.type, type)
                .set(CommonEventData.item_type, reason)
                .submit()
    }

    /**
     * Logs how many messages a stacked notification now shows and the group type they belong to.
     */
    private fun reportDisplayGroup(groupSize: Int, type: String) {
        create(EventAction.system_notification, EventCategory.push_message)
                .set(CommonEventData.method, "display_group")
                .set(CommonEventData.number_items, groupSize)
                .set(CommonEventData.type, type)
                .submit()
    }

    private fun createCache(): KeyValueCache {
        // Cache files live under the application's cache directory, where the system may remove
        // them, which resets all stacks and magazine positions.
        val cacheDir = FlipboardManager.instance.context.cacheDir
        val fileStore = JsonFileStore()
        return DiskCache(cacheDir, fileStore)
    }

    /**
     * Stack key 102 gives "notification_102".
     */
    private fun notificationKey(stackKey: Int) = "notification_$stackKey"

    private const val MAGAZINE_ID_LIST_KEY = "magazine_id_list"

}
