/*
 * Turns a feed item's service id into a display name through the manager's config-service lookup,
 * and turns a service's like action into a lower-case label. format wraps getServiceName and
 * getLabel wraps likeActionString, and none of them keeps state.
 */
package flipboard.gui

import android.content.Context
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import java.util.Locale

/**
 * Words that name where an item comes from (its service) and what liking means on a service.
 */
object SourceLabelFormatter {

    /**
     * The display name of the service [item] comes from, or "" when it has none or comes from
     * Flipboard itself, which needs no naming.
     */
    @JvmStatic
    fun getServiceName(context: Context, item: FeedItem?): String {
        val service = item?.service
        // A null item, a null or empty service, or the one special id checked here all give ""
        // without any config lookup.
        if (service.isNullOrEmpty() || service == "flipboard") return ""
        // An id with no config entry, or an entry without a display name, also ends as "".
        return FlipboardManager.instance.getConfigService(service)?.displayName() ?: ""
    }

    /** The source label for [item]'s subtitle: its service's name, or null when there is none. */
    @JvmStatic
    fun format(context: Context, item: FeedItem?): String? {
        // ifEmpty maps "" to null, so an item with no known service gives the caller null rather
        // than an empty label.
        return getServiceName(context, item).ifEmpty { null }
    }

    /**
     * The word for liking on [service], in lower case ("like" unless the service names its own
     * like action).
     */
    @JvmStatic
    fun likeActionString(context: Context, service: ConfigService?): String {
        val action = service?.likeActionType
        // A blank configured action falls back to the app's like string.
        val label = if (action.isNullOrBlank()) context.getString(R.string.like_button) else action
        // Lower-cased with the default locale, so a configured "Favorite" is returned as
        // "favorite".
        return label.lowercase(Locale.getDefault())
    }

    /** The label of the like action on [service]; see [likeActionString]. */
    @JvmStatic
    fun getLabel(context: Context, service: ConfigService?): String = likeActionString(context, service)
}
