/*
 * Builds and submits usage events for flipping an item into a magazine and for starting to create
 * one. It also converts a model magazine into the data Magazine type. buildFlipEvent only returns
 * the event for the caller to submit, though it logs the item's ad flip metric at once;
 * trackTapCreate submits its own event.
 */
package ads.reporting

import app.math.DisplayUtils
import app.ads2.UiHelper
import app.usage.UsageEvents
import com.flipboard.data.models.Magazine
import flipboard.io.MagazineCache
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionUsageEvents {

    fun buildFlipEvent(magazine: Magazine,
                       isNavFromItemPromoted: Boolean,
                       referUrl: String?,
                       section: Section?,
                       feedItem: FeedItem,
                       navFrom: String,
                       hasCaption: Boolean,
                       mentionsSize: Int): UsageEvent {
        val event = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem,
                null, -1)

        val magazineId = UiHelper.stripAuthPrefix(magazine.remoteid)
        event.set(UsageEvent.CommonEventData.type, if (magazine.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
        event.set(UsageEvent.CommonEventData.magazine_name, magazine.title)
        event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory ?: "")
        event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
        event.set(UsageEvent.CommonEventData.refer_url, referUrl)
        event.set(UsageEvent.CommonEventData.method, if (hasCaption) UsageEvent.EventDataMethod.with_caption else UsageEvent.EventDataMethod.without_caption)

        // promoted is set only when true, either because the item the user came from was promoted
        // or because this item is.
        if (isNavFromItemPromoted || feedItem.isPromoted()) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }

        if (feedItem.isSection && feedItem.section != null) {
            event.set(UsageEvent.CommonEventData.target_id, feedItem.section?.remoteid)
        }

        // number_items is the count of the user's magazines at the moment of the flip, and
        // tap_count carries the mentions count.
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)

        event.set(UsageEvent.CommonEventData.tap_count, mentionsSize)

        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        val adMetricValues = feedItem.adMetricValues
        if (adMetricValues != null) {
            // Logged at build time, so an event that is built but never submitted still counts the
            // ad flip.
            AdManager.logAdMetricSimple(adMetricValues.flip, feedItem.flintAd, true, false)
        }
        // Default magazines get a magazine_type built from "default_" and the title; other
        // magazines leave it unset.
        if (magazine.magazineIsDefault) {
            val magazineTypeSuffix = DisplayUtils.concat("default_", magazine.title)
            event.set(UsageEvent.CommonEventData.magazine_type, magazineTypeSuffix)
        }
        return event
    }

    fun trackTapCreate(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_create, UsageEvent.EventCategory.magazine)
        event.set(UsageEvent.CommonEventData.section_id, sectionId)
        event.set(UsageEvent.CommonEventData.target_id, rootTopicId)
        event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)

        event.submit()
    }

    /**
     * Returns null when remoteid, service, magazineTarget, the visibility key or the author user
     * id is missing. A missing title or description becomes an empty string, and the image falls
     * back from smallURL to imageURL.
     */
    fun flipboard.model.Magazine.toDataMagazine(): Magazine? {
        val title = this.title ?: ""
        val remoteId = this.remoteid ?: return null
        val description = this.description ?: ""
        val service = this.service ?: return null
        val magazineTarget = this.magazineTarget ?: return null
        val smallUrl = this.image?.smallURL ?: this.imageURL
        val dateCreated = this.magazineDateCreated
        // The update date comes from the magazine cache, keyed by the target.
        val dateUpdated = MagazineCache.getLastUpdated(this.magazineTarget)
        val visibility = this.magazineVisibility?.key ?: return null
        val category = this.magazineCategory
        val isDefault = this.magazineIsDefault
        val authorId = this.author?.userid ?: return null
        val exchange = this.exchange

        // Arguments are positional: description goes after magazineTarget, not in the order the
        // locals are read.
        return Magazine(
                title,
                remoteId,
                service,
                magazineTarget,
                description,
                smallUrl,
                dateCreated,
                dateUpdated,
                visibility,
                category,
                isDefault,
                authorId,
                exchange
        )
    }
}
