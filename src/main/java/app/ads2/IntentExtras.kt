/*
 * Each put has a matching get that reads the same private key. An item is looked up in the section
 * named by the same intent, so putSection and putItem go together for the section's own copy to be
 * found. The extension forms only pass their receiver to the plain calls.
 */
package app.ads2

import android.content.Intent
import android.os.Bundle
import flipboard.json.Json
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Reads and writes the extras that screens pass each other: the section (by its remote id, looked
 * up again in the user's sections), the feed item (by id, with a JSON copy for items the section
 * does not hold) and the navFrom value for usage events.
 *
 * Usable both as plain calls (`IntentExtras.putSection(intent, section)`) and, inside
 * `with(IntentExtras) { ... }`, as extensions (`intent.putSection(section)`).
 */
object IntentExtras {
    /**
     * The keys are private, so other code reaches these extras only through this object.
     */
    private const val EXTRA_SECTION_ID = "extra_section_id"
    private const val EXTRA_ITEM_ID = "extra_current_item"
    private const val EXTRA_ITEM_JSON = "extra_item_json"
    private const val EXTRA_NAV_FROM = "flipboard_nav_from"

    @JvmStatic
    fun putSection(intent: Intent, section: Section?) {
        // Nothing is written when the section or its remoteId is null, and getSection then returns
        // null.
        section?.remoteId?.let { intent.putExtra(EXTRA_SECTION_ID, it) }
    }

    /** The section named in [intent], if the user has it. */
    @JvmStatic
    fun getSection(intent: Intent): Section? =
        intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.findSectionByRemoteId(it) }

    @JvmStatic
    fun putItem(intent: Intent, item: FeedItem?) {
        if (item == null) return
        item.id?.let { intent.putExtra(EXTRA_ITEM_ID, it) }
        // The JSON copy is written even when the item has no id, so getItem can still return it.
        intent.putExtra(EXTRA_ITEM_JSON, Json.toJson(item))
    }

    @JvmStatic
    fun putFeedItem(intent: Intent, item: FeedItem?) = putItem(intent, item)

    /**
     * The item named in [intent]: the section's own copy when the section still holds it,
     * otherwise the copy carried in the intent.
     */
    @JvmStatic
    fun getItem(intent: Intent): FeedItem? {
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        if (itemId != null) {
            // Used only when the item has an id, the user has the section and the section holds
            // that item; any miss falls through to the JSON copy.
            getSection(intent)?.findItem(itemId)?.let { return it }
        }
        // Null when no JSON copy was stored.
        return intent.getStringExtra(EXTRA_ITEM_JSON)?.let { Json.fromStringAs(it, FeedItem::class.java) }
    }

    @JvmStatic
    fun getFeedItem(intent: Intent): FeedItem? = getItem(intent)

    @JvmStatic
    fun putNavFrom(intent: Intent, navFrom: String?) {
        navFrom?.let { intent.putExtra(EXTRA_NAV_FROM, it) }
    }

    @JvmStatic
    fun getNavFrom(intent: Intent): String? = intent.getStringExtra(EXTRA_NAV_FROM)

    /** All extras of [intent], for screens that read them as a Bundle. */
    @JvmStatic
    fun getBundle(intent: Intent): Bundle? = intent.extras

    /**
     * Renamed for the JVM because, as a member of this object, it would have the same signature as
     * putSection(Intent, Section?).
     */
    @JvmName("putSectionExtra")
    fun Intent.putSection(section: Section?) = putSection(this, section)

    @JvmName("getSectionExtra")
    fun Intent.getSection(): Section? = getSection(this)

    @JvmName("putItemExtra")
    fun Intent.putItem(item: FeedItem?) = putItem(this, item)

    /**
     * Renamed like the others, since getFeedItem(Intent) already exists.
     */
    @JvmName("getFeedItemExtra")
    fun Intent.getFeedItem(): FeedItem? = getItem(this)
}
