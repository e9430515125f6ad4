/*
 * Builds and submits usage events for feed items, sections, ads, widgets, hints, round-ups and
 * video playback. Most item trackers start from createItemEvent, which fills section, item,
 * referrer, magazine and ad fields on a fresh UsageEvent; the tracker then adds fields for its
 * action and submits. createItemEnterEvent returns its event without submitting, so logItemView
 * can submit it and also log a separate analytics event. Ad clicks and impressions share fields
 * through buildAdEvent. Impression and placement tracking read the limit-ad-tracking state away
 * from the calling thread, through an observable or a background post.
 */
package app.usage

import ads.reporting.AdHelper
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.collection.ArrayMap
import app.ads2.isPhantomFollow
import app.ads2.logException
import app.math.join
import app.math.observeOnMain
import app.math.subscribeOnIo
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.toolbox.usage.UsageEvent.QuartileEventData

/**
 * Collection of higher-level generic [UsageEvent]s (and their builders) that can have diverse
 * callers.
 */
object UsageEvents {

    /**
     * Records a finished item view by adding view-specific fields to the base from
     * createItemEvent. Optional fields are only set when they carry information: success marks
     * flipping to the end, tap_count marks a reader-mode visit, and view_count holds the item's
     * position in the section. Submits with true, as every item-level tracker here does.
     */
    @JvmStatic
    fun trackItemViewed(
        item: FeedItem, section: Section?, flippedToEndOfArticle: Boolean, flipCount: Int, pageNum: Int, timeSpent: Long, navFrom: String?,
        displayStyleOverride: String?, readerModeVisited: Boolean = false, positionInRoundUpCarousel: Int = -1, isNavFromItemPromoted: Boolean = false
    ) {
        val event = createItemEvent(EventCategory.item, EventAction.viewed, section, item, null, positionInRoundUpCarousel)
        // For items that stand for a section, the method field carries that section's remote id.
        if (item.isSection) event.set(CommonEventData.method, item.section?.remoteid)

        if (flippedToEndOfArticle) event.set(CommonEventData.success, 1)
        event.set(CommonEventData.flip_count, flipCount)
        event.set(CommonEventData.nav_from, navFrom)
        // A timeSpent of 0 or a pageNum of 0 leaves the field unset rather than recording zero.
        if (timeSpent > 0) event.set(CommonEventData.time_spent, timeSpent)
        if (pageNum > 0) event.set(CommonEventData.page_num, pageNum)
        displayStyleOverride?.let { event.set(CommonEventData.display_style, it) }
        if (readerModeVisited) event.set(CommonEventData.tap_count, 1)
        // promoted is set when either the caller's flag or the item says so, and is never written
        // as false.
        if (isNavFromItemPromoted || item.isPromoted()) event.set(CommonEventData.promoted, true)
        // Negative positions from positionOf are skipped, so view_count is only set to 0 or more.
        section?.positionOf(item)?.let { if (it >= 0) event.set(CommonEventData.view_count, it) }
        if (item.isPhantomFollow()) event.set(CommonEventData.phantom_follow, true)

        event.submit(true)
    }

    /**
     * Shared base for ad click and impression events. The type is flint when flint_ad_id is
     * present, and only then is order_id added; any other ad is typed gam.
     */
    private fun buildAdEvent(action: EventAction, ad: Ad): UsageEvent = UsageEvent
        .create(action, EventCategory.ad).apply {
            if (ad.flint_ad_id != null) {
                set(UsageEvent.CommonEventData.order_id, ad.orderId)
                set(UsageEvent.CommonEventData.type, EventDataType.flint)
            } else set(UsageEvent.CommonEventData.type, EventDataType.gam)

            // franchise_id, line_item_id and item_sponsored_campaign are only set when non-null,
            // while the fields between them are set even when their values are null.
            ad.franchiseId?.let { set(UsageEvent.CommonEventData.franchise_id, it) }
            set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            set(UsageEvent.CommonEventData.ad_query_id, ad.queryId)
            set(UsageEvent.CommonEventData.refer_url, ad.click_value)
            set(UsageEvent.CommonEventData.section_id, ad.sectionId)
            set(UsageEvent.CommonEventData.item_id, ad.item?.id)
            ad.lineItemId?.let { lineItemId ->
                set(UsageEvent.CommonEventData.line_item_id, lineItemId)
            }
            ad.creativeId?.let { creativeId ->
                set(UsageEvent.CommonEventData.item_sponsored_campaign, creativeId)
            }
        }

    /**
     * Builds an enter event the same way trackItemViewed builds a view, but returns it
     * unsubmitted. The caller must call submit, as logItemView does.
     */
    @JvmStatic
    fun createItemEnterEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        displayStyleOverride: String?,
        positionInRoundUpCarousel: Int,
        isNavFromItemPromoted: Boolean
    ): UsageEvent {
        val event = createItemEvent(EventCategory.item, EventAction.enter, section, item, null, positionInRoundUpCarousel)
        // createItemEvent writes target_id from associatedService as its last step. Setting it
        // here afterwards means the topic tag replaces that null.
        event.set(CommonEventData.target_id, item.topicSectionLink?.topicTag)
        if (item.isSection) event.set(CommonEventData.method, item.section?.remoteid)
        event.set(CommonEventData.nav_from, navFrom)
        displayStyleOverride?.let { event.set(CommonEventData.display_style, it) }
        if (isNavFromItemPromoted || item.isPromoted()) event.set(CommonEventData.promoted, true)
        section?.positionOf(item)?.let { if (it >= 0) event.set(CommonEventData.view_count, it) }
        if (item.isPhantomFollow()) event.set(CommonEventData.phantom_follow, true)
        return event
    }

    /**
     * Core item-event builder used by most trackers in this object. Section fields are added only
     * when a section is given. Item, referrer and magazine data follow, then ad fields chosen by
     * category, then server properties, paywall, the referrer list and target_id.
     */
    @JvmStatic
    fun createItemEvent(
        category: EventCategory, action: EventAction, section: Section?, item: FeedItem,
        associatedService: String?, positionInRoundUpCarousel: Int = -1
    ): UsageEvent = UsageEvent.create(action, category).apply {
        if (section != null) {
            set(UsageEvent.CommonEventData.section_id, section.trackingEventId)
            set(UsageEvent.CommonEventData.partner_id, section.partnerId)
            set(UsageEvent.CommonEventData.type, section.usageType)
        }
        set(UsageEvent.CommonEventData.url, item.sourceURL)
        set(UsageEvent.CommonEventData.item_id, item.id)
        // Items of type "section" report a more specific type: the linked section's feedType, then
        // the item's feedType, then "section" itself. An item of type "section" with neither
        // feedType records "section". Every other item records its own type.
        val feedType = if (item.type == "section") item.section?.feedType ?: item.feedType ?: item.type else item.type
        set(CommonEventData.item_type, feedType)
        set(CommonEventData.display_style, item.detailViewDisplayStyle())
        // -1 is the default and means the item is not in a round-up carousel. Any other value is
        // stored as page_num.
        if (positionInRoundUpCarousel != -1) set(CommonEventData.page_num, positionInRoundUpCarousel)
        set(CommonEventData.item_partner_id, item.partnerID)
        // originalReferrer is the first referrer whose own section links include a magazine.
        // allMagazineLinks gathers magazine remote ids from every referrer's links and from its
        // original flip's links. toSet removes duplicates and keeps first-seen order.
        item.referredByItems?.let { referrers ->
            val originalReferrer = referrers.firstOrNull { referrer -> referrer.sectionLinks?.firstOrNull { it.isMagazine } != null }
            val allMagazineLinks = referrers.flatMap {
                (it.sectionLinks ?: listOf()).plus(it.originalFlip?.sectionLinks ?: listOf())
            }.filter { it.isMagazine }.map { it.remoteid }.toSet()

            // piped and magazine_id come only from that first magazine referrer, not from the
            // others.
            originalReferrer?.let { referrer ->
                if (referrer.piped) set(CommonEventData.piped, true)

                val magazineRemoteId = referrer.sectionLinks?.firstOrNull { link -> link.isMagazine }?.remoteid
                // A null or empty remote id leaves magazine_id unset.
                if (!magazineRemoteId.isNullOrEmpty()) set(CommonEventData.magazine_id, magazineRemoteId)
            }

            // The set is joined with commas, for example two magazines give "a,b" in first-seen
            // order.
            if (allMagazineLinks.isNotEmpty())
                set(CommonEventData.magazine_list, join(",", allMagazineLinks))
        }
        if (item.isPromoted()) set(UsageEvent.CommonEventData.promoted, true)
        val ad = item.flintAd
        // Ad fields depend on the category. For item and magazine events with a flint ad, ad_id
        // and ad_type come from the ad, and the current section's tracking id becomes
        // referring_section_id. Without an ad, the section's own referringSectionId is used
        // instead. Section events copy the section's referring ad data, and other categories get
        // no ad_id or ad_type here.
        if (category == EventCategory.item || category == EventCategory.magazine) {
            if (ad != null) {
                set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
                set(UsageEvent.CommonEventData.ad_type, getAdType(ad))
                section?.let { set(UsageEvent.CommonEventData.referring_section_id, it.trackingEventId) }
            } else section?.let { set(UsageEvent.CommonEventData.referring_section_id, it.referringSectionId) }
        } else if (category == EventCategory.section && section != null) {
            // ad_id is only set for a positive referringAdId.
            if (section.referringAdId > 0) set(UsageEvent.CommonEventData.ad_id, section.referringAdId)
            set(UsageEvent.CommonEventData.ad_type, section.referringAdType)
            set(UsageEvent.CommonEventData.referring_section_id, section.referringSectionId)
        }

        // line_item_id and creative id come from the flint ad whatever the category is.
        if (ad != null) ad.lineItemId?.let { lineItemId ->
            set(UsageEvent.CommonEventData.line_item_id, lineItemId)
        }

        if (ad != null) ad.creativeId?.let { creativeId ->
            set(UsageEvent.CommonEventData.item_sponsored_campaign, creativeId)
        }

        set(CommonEventData.server_properties, item.findAdditionalUsage())
        // paywall is only ever set to true. Items without a paywall leave the field absent.
        if (item.paywall) set(CommonEventData.paywall, true)
        set(CommonEventData.source, item.buildReferrerList())
        set(CommonEventData.target_id, associatedService)
    }

    /**
     * With no item this is a bare magazine tap_flip event, with no item fields. Otherwise it is a
     * full item event in the magazine category. number_items holds how many magazines the current
     * user has.
     */
    @JvmStatic
    fun createTapFlipEvent(section: Section?, item: FeedItem?, navFrom: String): UsageEvent =
        (if (item == null) UsageEvent.create(UsageEvent.EventAction.tap_flip, UsageEvent.EventCategory.magazine) else createItemEvent(EventCategory.magazine, EventAction.tap_flip, section, item, null))
            .set(CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
            .set(CommonEventData.type, section?.usageType)
            .set(CommonEventData.nav_from, navFrom)

    /**
     * A share of an item (or, with no item, of a bare section); nav_from tells where the share
     * came from, e.g. "other_app" for a share into the app.
     */
    @JvmStatic
    fun createShareEvent(section: Section?, item: FeedItem?, navFrom: String): UsageEvent =
        (if (item == null) UsageEvent.create(UsageEvent.EventAction.share, UsageEvent.EventCategory.item) else createItemEvent(EventCategory.item, EventAction.share, section, item, null))
            .set(CommonEventData.nav_from, navFrom)

    /**
     * The checks run in order and the first match wins. Full-page ads come first. Native ads that
     * have an item are then split into franchise (group), magazine (section) or item. Every other
     * case, including native ads with no item, falls back to ad.ad_type.
     */
    @JvmStatic
    fun getAdType(ad: Ad): String {
        if (ad.isFullPage) return "full_page"
        if (ad.isNative) {
            val item = ad.item
            if (item != null) {
                if (item.isGroup) return "promoted_franchise"
                if (ad.item.isSection) return "promoted_magazine"
                return "promoted_item"
            }
        }
        return ad.ad_type
    }

    /**
     * Records a widget tap and sets the pending nav_from to "widget". The widget type and method
     * are read from the intent extras. Those extras and the launch markers are removed after
     * submit, so a later read of the same intent finds none of them.
     */
    @JvmStatic
    fun trackWidgetTap(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        FlipboardManager.instance.setPendingNavFrom("widget")
        val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget).set(
            UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)).set(
            UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_METHOD)).set(
            UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.item_id,
            itemId)
        // item_partner_id and url are only added when the caller passes the item itself.
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
        }

        event.submit()
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_METHOD)
        intent.removeExtra("extra_opened_from_widget")
    }

    /**
     * A null ad submits nothing.
     */
    @JvmStatic
    fun trackAdClick(ad: Ad?) {
        if (ad != null) {
            buildAdEvent(UsageEvent.EventAction.click, ad).submit()
        }
    }

    /**
     * The event is built and submitted inside doOnNext. This happens only when
     * observeLimitAdTracking emits, once per emission, and on the main thread because of
     * observeOnMain. The source is subscribed on the io scheduler.
     */
    @JvmStatic
    fun trackAdImpression(
        ad: Ad, impression: String, listener: AdManager.AdEventType?, context: Context
    ) {
        AdHelper.observeLimitAdTracking(context).subscribeOnIo().observeOnMain().doOnNext { limitAdTracking: Boolean ->
            val event = buildAdEvent(UsageEvent.EventAction.inventory, ad)

            // imp_event carries the listener's key and is left unset when there is no listener.
            if (listener != null) event.set(UsageEvent.CommonEventData.imp_event, listener.key)

            // Several generic keys carry ad data: flip_count is the 1-based position made 0-based,
            // so position 3 records 2. method is the impression reason, page_num the placement
            // index and time_spent the loading time.
            event.set(UsageEvent.CommonEventData.display_style, ad.adDisplayStyle())
                .set(UsageEvent.CommonEventData.flip_count, ad.position - 1).set(
                    UsageEvent.CommonEventData.method, ad.impressionReason).set(
                    UsageEvent.CommonEventData.page_num, ad.placementIndex).set(
                    UsageEvent.CommonEventData.time_spent, ad.loadingTime).set(
                    UsageEvent.CommonEventData.imp_type, impression).set(
                    UsageEvent.CommonEventData.ad_type, ad.ad_type)
            if (ad.franchiseType != null) event.set(
                UsageEvent.CommonEventData.franchise_type, ad.franchiseType)

            // adDrift is converted to Int and stored as number_items.
            if (ad.adDrift != null) event.set(
                UsageEvent.CommonEventData.number_items, ad.adDrift.toInt())

            // The ad item's own image is used first, then the image of the item it refers to.
            // event_url is only set if either exists.
            val refers = ad.item?.imageUrl ?: ad.item?.refersTo?.imageUrl
            if (refers != null) {
                event.set(UsageEvent.CommonEventData.event_url, refers)
            }

            // success records the limit-ad-tracking flag, 1 when tracking is limited and 0
            // otherwise.
            event.set(
                UsageEvent.CommonEventData.success, if (limitAdTracking) 1 else 0
            ).submit()
        }.subscribe()
    }

    /**
     * Placements with an impressionReason are always logged. Others are sampled by the configured
     * percentage: with a setting of 10 the threshold is 0.1, so random values above it return
     * early about 90% of the time.
     */
    @JvmStatic
    fun trackAdPlacement(section: Section, pageIndex: Int, adIndex: Int, adDrift: Int?, ad: Ad) {
        if (ad.impressionReason == null && Math.random() > ConfigHolder.getConfigSetting().AdPlacementUsageEventPercentToLog * 0.01) return

        // The submit runs on a background thread because submitAdPlacement calls
        // AdvertisingIdClient.getAdvertisingIdInfo, which blocks and must not run on the main
        // thread.
        FlipboardManager.instance.postOnBackground {
            submitAdPlacement(
                section, pageIndex, adIndex, adDrift, ad
            )
        }
    }

    /**
     * page_num holds the page index and flip_count the ad index within it.
     */
    private fun submitAdPlacement(section: Section, pageIndex: Int, adIndex: Int, adDrift: Int?, ad: Ad) {
        val event = UsageEvent.create(
            UsageEvent.EventAction.ad_placement, UsageEvent.EventCategory.general).set(
            UsageEvent.CommonEventData.section_id, section.trackingEventId).set(
            UsageEvent.CommonEventData.type, section.usageType).set(
            UsageEvent.CommonEventData.page_num, pageIndex).set(
            UsageEvent.CommonEventData.flip_count, adIndex)
        if (adDrift != null) event.set(UsageEvent.CommonEventData.number_items, adDrift)

        // If the advertising id lookup fails, the exception is logged and success stays unset. The
        // event is still submitted.
        try {
            val adInfo: AdvertisingIdClient.Info? =
                AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.applicationContext)
            if (adInfo != null) event.set(
                UsageEvent.CommonEventData.success, if (adInfo.isLimitAdTrackingEnabled) 1 else 0)
        } catch (e: Exception) {
            logException(e)
        }

        event.set(UsageEvent.CommonEventData.display_style, ad.adDisplayStyle())
            .set(UsageEvent.CommonEventData.time_spent, ad.loadingTime)
        // target_id and method are only added when a GAM ad unit is found for the section.
        val adConfig = AdHelper.findGamAdUnit(section)
        if (adConfig != null) event.set(
            UsageEvent.CommonEventData.target_id, adConfig.unit_id).set(
            UsageEvent.CommonEventData.method, ad.impressionReason)
        event.set(UsageEvent.CommonEventData.item_id, ad.item?.id)
        ad.lineItemId?.let { event.set(CommonEventData.line_item_id, it) }
        ad.creativeId?.let { event.set(CommonEventData.item_sponsored_campaign, it) }
        event.submit()
    }

    /**
     * Logs a view of a detail page, both as a usage event and as a "view_item" analytics event.
     */
    @JvmStatic
    fun logItemView(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        displayStyleOverride: String?,
        webViewUserAgent: String?,
        positionInRoundUpCarousel: Int = -1,
        isNavFromItemPromoted: Boolean = false
    ) {
        // The usage event is submitted first. The analytics bundle then gets item_id, source and
        // the user agent even when they are null, while item_name and content_type are only added
        // when present.
        createItemEnterEvent(item, section, navFrom, displayStyleOverride, positionInRoundUpCarousel, isNavFromItemPromoted).submit(true)

        val analyticsData = Bundle()
        analyticsData.putString("item_id", item.id)
        analyticsData.putString("source", navFrom)

        item.title?.let {
            analyticsData.putString("item_name", it)
        }
        item.type?.let { itemType ->
            analyticsData.putString("content_type", itemType)
        }
        analyticsData.putString("webview_user_agent", webViewUserAgent)

        FlipboardManager.instance.analytics.logEvent("view_item", analyticsData)
    }

    /** Same as [createSectionEvent]. */
    fun create(category: EventCategory, action: EventAction, section: Section): UsageEvent =
        createSectionEvent(category, action, section)

    /**
     * Section-level event builder that copies the section's identity, referring ad data, density
     * override and usage type. ad_id is only set for a positive referringAdId, and
     * server_properties only when additionalUsage is non-null.
     */
    fun createSectionEvent(
        category: EventCategory, action: EventAction, section: Section
    ): UsageEvent = UsageEvent.create(action, category).apply {
        set(CommonEventData.section_id, section.trackingEventId)
        set(CommonEventData.partner_id, section.partnerId)
        set(CommonEventData.ad_type, section.referringAdType)
        set(CommonEventData.referring_section_id, section.referringSectionId)
        set(CommonEventData.item_density_override, section.itemDensityOverride)
        set(CommonEventData.type, section.usageType)
        if (section.referringAdId > 0) {
            set(CommonEventData.ad_id, section.referringAdId)
        }
        section.additionalUsage?.let {
            set(CommonEventData.server_properties, it)
        }
    }

    /**
     * Makes one map per referrer. The referrer's user and service become id and service_id, and
     * this item's own user and service become original_id and original_service_id. Every map
     * therefore repeats the same original values. Keys with null values are left out, and a null
     * referredByItems gives null.
     */
    fun FeedItem.buildReferrerList(): List<Map<String, Any>>? {
        return referredByItems?.map { refer ->
            val m = ArrayMap<String, Any>()
            refer.userid?.let { id ->
                m.put("id", id)
            }
            refer.service?.let { service ->
                m.put("service_id", service)
            }
            this.userid?.let { id ->
                m.put("original_id", id)
            }
            this.service?.let { service ->
                m.put("original_service_id", service)
            }
            m
        }
    }

    /**
     * number_items is the count of the feed item's child items, or null when it has none.
     */
    fun trackPageBoxDisplay(remoteId: String?, displayStyle: String, type: String, feedItem: FeedItem, pageNum: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, remoteId)
        event.set(UsageEvent.CommonEventData.display_style, displayStyle)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(CommonEventData.number_items, feedItem.items?.size)
        event.set(CommonEventData.page_num, pageNum)
        event.submit()
    }

    /**
     * Hint shown; trackHintTap records the same fields and adds success 1 to mark the tap.
     */
    fun trackHint(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint, UsageEvent.EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.submit()
    }

    /**
     * Differs from trackHint only in the action and the success flag.
     */
    fun trackHintTap(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint_tap, UsageEvent.EventCategory.general)
        event.set(CommonEventData.type, hintType)
        event.set(CommonEventData.method, userType)
        event.set(CommonEventData.success, 1)
        event.submit()
    }

    /** Event created when user views a round up.  */
    fun trackRoundUpEnter(section: Section, item: FeedItem, position: Int) {
        // Uses the general category, not item, so none of createItemEvent's fields are added.
        // nav_from is fixed to "story_roundup", and the round-up position goes into view_count.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(CommonEventData.section_id, section.trackingEventId)
        event.set(CommonEventData.partner_id, section.partnerId)
        event.set(CommonEventData.item_partner_id, item.partnerID)
        event.set(CommonEventData.nav_from, "story_roundup")
        event.set(CommonEventData.view_count, position)
        event.submit()
    }

    /**
     * Builds the display event field by field instead of through createItemEvent. Here source is a
     * single map for the resolved original item, not the referrer list, and magazine_list comes
     * from the caller.
     */
    fun trackItemDisplayed(
        section: Section, item: FeedItem, navFrom: String,
        isDisplayedAsRoundUp: Boolean, isNavFromItemPromoted: Boolean,
        timeSpent: Long, itemIdsForMagazineList: Collection<String>
    ) {
        // The source map names the original of the primary item, while item_id, url and item_type
        // below describe the item as passed in.
        var resolvedItem = item.primaryItem
        val originalItem = resolvedItem.findOriginal()
        if (originalItem !== resolvedItem) {
            resolvedItem = originalItem
        }
        val commonSource = mapOf(
            "id" to resolvedItem.id,
            "service_id" to resolvedItem.service
        )

        val event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
        event.set(CommonEventData.section_id, section.trackingEventId)
        if (item.isSection) {
            event.set(CommonEventData.method, item.section?.remoteid)
        }

        // Round-up display overrides the item's detail-view display style.
        if (isDisplayedAsRoundUp) {
            event.set(CommonEventData.display_style, DisplayStyle.story_roundup)
        } else {
            event.set(CommonEventData.display_style, item.detailViewDisplayStyle())
        }

        // magazine_id comes from the flip attribution's magazine link when there is one.
        item.flipAttributionItem?.magazineSectionLink?.let { magazineSectionLink ->
            event.set(CommonEventData.magazine_id, magazineSectionLink.remoteid)
        }

        // piped is read from the primary item, not from the passed item.
        if (item.primaryItem.piped) {
            event.set(CommonEventData.piped, true)
        }
        event.set(CommonEventData.partner_id, section.partnerId)
        event.set(CommonEventData.server_properties, item.findAdditionalUsage())
        event.set(CommonEventData.referring_section_id, section.referringSectionId)

        // Narrower fallback than createItemEvent: a "section" item uses its section's feedType,
        // else "section". The item's own feedType is never consulted.
        val displayedFeedType = if (item.type == "section") {
            val s = item.section
            (s?.feedType ?: item.type)
        } else {
            item.type
        }
        if (isNavFromItemPromoted || item.isPromoted()) {
            event.set(CommonEventData.promoted, true)
        }

        // line_item_id and the creative id come from the ad held by the item, when present.
        item.adHolder?.ad?.lineItemId?.let { lineItemId ->
            event.set(CommonEventData.line_item_id, lineItemId)
        }
        item.adHolder?.ad?.creativeId?.let { creativeId ->
            event.set(CommonEventData.item_sponsored_campaign, creativeId)
        }
        if (item.paywall) event.set(CommonEventData.paywall, true)

        event.set(CommonEventData.item_type, displayedFeedType)
        event.set(CommonEventData.item_id, item.id)
        event.set(CommonEventData.url, item.sourceURL)
        event.set(CommonEventData.item_partner_id, item.partnerID)

        // Discovery modules override type and record their child count in number_items. All other
        // items take the section's usage type.
        if (item.isDiscoMod) {
            event.set(CommonEventData.type, EventDataType.discovery_module)
            event.set(CommonEventData.number_items, item.items?.size)
        } else {
            event.set(CommonEventData.type, section.usageType)
        }

        event.set(CommonEventData.source, commonSource)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, timeSpent)
        // An empty collection leaves magazine_list unset. Otherwise the ids are comma-joined in
        // the collection's iteration order.
        if (itemIdsForMagazineList.isNotEmpty()) {
            event.set(CommonEventData.magazine_list, itemIdsForMagazineList.joinToString(","))
        }

        // Only non-negative cell positions are recorded in view_count.
        val cellIndex = section.positionOf(item)
        if (cellIndex >= 0) {
            event.set(CommonEventData.view_count, cellIndex)
        }

        if (item.isPhantomFollow()) {
            event.set(CommonEventData.phantom_follow, true)
        }
        event.submit(true)
    }

    /**
     * Playback summary on an item event. number_items turns the last quartile into a percent:
     * index 3 gives 75, and anything outside 0..4 gives -1. tap_count records whether the user
     * continued to the next video.
     */
    fun trackVideoPlayback(
        item: FeedItem,
        section: Section?,
        totalPlayTime: Long,
        lastQuartileIndex: Int,
        viewTime: Int,
        startMethod: String?,
        userContinueNextVideo: Boolean,
        playedAnAd: Boolean,
        navFrom: String,
        prerollReason: PrerollReason?
    ) {
        val event = createItemEvent(EventCategory.item, EventAction.playback, section, item,
            associatedService = null
        )
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, totalPlayTime)
        // Convert quartiles into percentages
        event.set(CommonEventData.number_items, if (lastQuartileIndex in 0..4) lastQuartileIndex * 25 else -1)
        event.set(CommonEventData.view_count, viewTime)
        // method is set from startMethod first. A non-null prerollReason below overwrites it, so
        // the preroll reason wins when both are given.
        startMethod?.let { event.set(CommonEventData.method, it) }
        event.set(CommonEventData.tap_count, if (userContinueNextVideo) 1 else 0)
        event.set(CommonEventData.preroll_ad, playedAnAd)
        prerollReason?.let { event.set(CommonEventData.method, it) }
        event.submit(true)
    }

    /**
     * position is a percent from 0 to 100. The walk goes from quartile position/25 down to 0,
     * firing each quartile not yet flagged and stopping at the first one already flagged. With
     * nothing fired, position 60 fires 2, 1, 0 in that order, and a later 80 fires only 3. The
     * flag array needs at least five entries.
     */
    fun trackQuartileMetrics(item: FeedItem, section: Section?, position: Int, usageFiredQuartileMetrics: BooleanArray, navFrom: String) {
        // Rejecting values outside 0..100 keeps the starting index within 0..4.
        if (position < 0 || position > 100) return

        (position / 25 downTo 0)
            .takeWhile { usageFiredQuartileMetrics[it].not() }
            .forEach { quartile ->
                usageFiredQuartileMetrics[quartile] = true
                // Each quartile gets its own event. Its flag is set before the event is built, so
                // a repeated call skips it.
                val event = createItemEvent(
                    category = EventCategory.item,
                    action = EventAction.quartile,
                    section = section,
                    item = item,
                    associatedService = null
                )
                event.set(CommonEventData.nav_from, navFrom)
                // The quartile index selects the QuartileEventData entry, so that enum needs
                // entries up to index 4.
                event.set(CommonEventData.method, QuartileEventData.entries[quartile])
                event.submit(true)
            }
    }
}
