/*
 * Builds the key-value targeting sent with ad requests, reads ad pacing settings, reports video ad
 * progress and runs the user's ad-report flow. Each pacing getter prefers a stored settings
 * override of 0 or more and otherwise reads the remote config. buildAdTargetingParams produces the
 * base map; buildAdParams and both buildTargetingParams overloads copy it and add request-specific
 * keys, and serializeMap flattens a map into one string. trackVideoQuartile uses a caller-owned
 * array of five flags so that each quartile is logged once, firing tracker URLs, analytics events
 * and video ad session calls. showReportDialog lets the user pick a reason and confirm it, then
 * submitAdReport sends the report through the content API.
 */
package ads.reporting

import android.content.Context
import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.math.observeOnMain
import app.math.subscribeOnIo
import extensions.toJsonRequestBody
import flipboard.abtest.ExperimentManager
import flipboard.ads.OmidManager
import flipboard.app.flipping.BitmapPageCanvas
import flipboard.app.flipping.BitmapPool
import flipboard.core.R
import flipboard.json.toJson
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.AdUnitOverrides
import flipboard.service.AutoplayPolicy
import flipboard.service.ConfigHolder
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getNoBackupPreferences
import flipboard.service.getSettingsPreferences
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.util.FlipLog
import app.feed.text.UiUtils
import io.reactivex.rxjava3.core.Observable
import app.rx.ApiSubscriber
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import privacy.GppConsent
import app.ads2.ActionSheet
import app.ads2.AdvertisingIdFetcher
import app.ads2.CrashReporter
import app.ads2.LocationHelper
import app.ads2.UiHelper
import app.ads2.VideoSourceResolver
import app.ads2.setTitleRes
import ads.view.VideoAdSession
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional

object AdHelper {

    private val logger = FlipLog.getOrCreateLog(AdHelper::class.java.simpleName)
    private var adInsertionIndex = 0

    /**
     * Insertion range for scrolling feeds. A stored override of 0 or more wins as is, so "0"
     * returns 0, while the config value is raised to at least 1 (config 0 gives 1). A stored value
     * that is not a number makes toInt throw NumberFormatException.
     */
    @JvmStatic
    fun getAdInsertionRangeNgl(): Int {
        val sharedPrefs = getSettingsPreferences()
        val overridenAdInsertionRange = sharedPrefs.getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt() ?: -1
        return if (overridenAdInsertionRange > -1) {
            overridenAdInsertionRange
        } else {
            ConfigManager.getConfig().adInsertionRangeNGL.coerceAtLeast(1)
        }
    }

    /**
     * Same rule as the scrolling range, with the flipping key and config field: an override of 0
     * or more is returned unchanged, and the config value is clamped to at least 1.
     */
    @JvmStatic
    fun getAdInsertionRangeFlipping(): Int {
        val sharedPrefs = getSettingsPreferences()
        val overridenAdInsertionRange = sharedPrefs.getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt() ?: -1
        return if (overridenAdInsertionRange > -1) {
            overridenAdInsertionRange
        } else {
            ConfigManager.getConfig().adInsertionRange.coerceAtLeast(1)
        }
    }

    /**
     * Unlike the range getters, the config fallback is returned without clamping, so whatever the
     * config holds, including a negative value, reaches the caller.
     */
    @JvmStatic
    fun getAdPrepFlipping(): Int {
        val sharedPrefs = getSettingsPreferences()
        val overriddenAdPrep = sharedPrefs.getString("pref_key_ad_prep_override_flipping", "-1")?.toInt() ?: -1
        return if (overriddenAdPrep > -1) {
            overriddenAdPrep
        } else {
            ConfigManager.getConfig().adPrep
        }
    }

    /** The size of the paged (flipping) ad insertion range: [getAdInsertionRangeFlipping]. */
    @JvmStatic
    fun getAdInsertionRangeSize(): Int = getAdInsertionRangeFlipping()

    /**
     * How many pages before pacing allows the next paged ad its fetch starts: [getAdPrepFlipping]
     * (-1: as soon as pacing allows).
     */
    @JvmStatic
    fun getAdPrefetchPages(): Int = getAdPrepFlipping()

    /**
     * Ads are placed within an insertion range only where brand safety targeting is on, since the
     * range is what lets a brand safe ad land next to safe content.
     */
    @JvmStatic
    fun isAdInsertionRangeEnabled(fromBriefing: Boolean): Boolean = isBrandSafetyEnabled(fromBriefing)

    /**
     * Scrolling-feed counterpart of getAdPrepFlipping: an override of 0 or more wins, otherwise
     * the unclamped config value is returned.
     */
    fun getAdPrepNgl(): Int {
        val sharedPrefs = getSettingsPreferences()
        val overriddenAdPrep = sharedPrefs.getString("pref_key_ad_prep_override_ngl", "-1")?.toInt() ?: -1
        return if (overriddenAdPrep > -1) {
            overriddenAdPrep
        } else {
            ConfigManager.getConfig().adPrepNGL
        }
    }

    /**
     * Builds the base targeting map that every request builder in this object starts from. Keys
     * are added in a fixed order, so a later key replaces a same-named key from the ad unit.
     * Optional inputs such as the flint winner, brand-safety keys, promotion id and consent
     * strings add their keys only when present. Flags are the strings "1"/"0", while the position
     * is kept as an Int.
     */
    @JvmStatic
    fun buildAdTargetingParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad? = null,
        isLimitedAdTrackingEnabledValue: String? = null
    ): Map<String, Any> {
        // Copies the ad unit's own kvs so that writes below do not reach the AdUnit; with no unit
        // the map starts empty.
        val kvs: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()
        kvs["ngl"] = if (isScrolling) "1" else "0"
        isLimitedAdTrackingEnabledValue?.let { kvs["limit_ad_tracking"] = it }
        kvs["ad_position"] = adPosition
        // All three conditions must hold; for example, a device that allows autoplay gives "0"
        // when the slot cannot place a video ad.
        val autoplayVideoOk = AutoplayPolicy.canAutoplay() && VideoSourceResolver.isEligibleToAutoplayVideoAds() && canPlaceVideoAd
        kvs["autoplay_video_ok"] = if (autoplayVideoOk) "1" else "0"
        if (flintWinAd != null) {
            // Without a winning flcpm value no FLCPM key is set, but the bidder and ad id are
            // still copied below.
            flintWinAd.flcpm?.let { winFlcpm ->
                AdManager.log.d("flint header bidding: flcpm $winFlcpm ad_type ${flintWinAd.ad_type} sub_type ${flintWinAd.sub_type} ")
                if (!flintWinAd.isVast() || autoplayVideoOk) { // flcpm key should not be set if winning ad is a vast ad that is not eligible to autoplay
                    // A non-null AdUnitOverrides.flcpmOverride2 replaces the bid value; otherwise
                    // the winner's own flcpm is sent.
                    kvs["FLCPM"] = AdUnitOverrides.flcpmOverride2 ?: winFlcpm
                }
            }
            flintWinAd.flint_bidder?.let {
                kvs["flint_bidder"] = it
            }
            flintWinAd.flint_ad_id?.let {
                kvs["flint_ad_id"] = it
            }
        }
        // Same check as isAdInsertionRangeEnabled, so brand_safety is "1" exactly where insertion
        // ranges are on.
        if (isBrandSafetyEnabled(fromBriefing)) {
            kvs["brand_safety"] = "1"
        }
        // Empty collections leave their key out rather than sending an empty list. firstUrlClean
        // has three states: null leaves isFirstAdjacentItemClean unset, and true or false give "1"
        // or "0".
        brandSafetyTargetingKeys?.let {
            if (it.tags.isNotEmpty()) {
                kvs["brand_safety_tags"] = it.tags
            }
            if (it.keywords.isNotEmpty()) {
                kvs["keywords"] = it.keywords
            }
            if (it.adjacentTopics.isNotEmpty()) {
                kvs["adjacent_topics"] = it.adjacentTopics
            }
            if (it.contentUrls.isNotEmpty()) {
                kvs["content_urls"] = it.contentUrls
            }
            it.firstContentUrl?.let { url ->
                kvs["turl"] = url
            }
            it.firstUrlClean?.let { clean ->
                kvs["isFirstAdjacentItemClean"] = if (clean) "1" else "0"
            }
        }

        // Device and app context added to every request: connection type, the experiment list and
        // the package name, plus bundle_status "1" only when the app is a system app.
        FlipboardManager.instance.let {
            kvs["connection"] = it.networkManager.connectionType
            kvs["experiments"] = ExperimentManager.getExperimentList()
            kvs["app_id"] = it.context.packageName
            if (UiUtils.isSystemApp(it.context)) {
                kvs["bundle_status"] = "1"
            }
        }

        getNoBackupPreferences().getString("install_promotion_id", null)?.let {
            kvs["promotion"] = it
        }

        // Each privacy string is sent only when GppConsent currently holds it, so with no consent
        // data none of the three keys appears.
        GppConsent.gppString?.let {
            kvs["gpp"] = it
        }
        GppConsent.gppSid?.let {
            kvs["gpp_sid"] = it
        }
        GppConsent.usPrivacy?.let {
            kvs["us_privacy"] = it
        }

        // Presence flags only: whether a last location is known and whether the user has an email
        // or a verified email.
        kvs["has_location"] = if (LocationHelper.lastLocation == null) "0" else "1"
        kvs["has_email"] = if (FlipboardManager.instance.user.hasEmail()) "1" else "0"
        kvs["has_verified_email"] = if (FlipboardManager.instance.user.hasVerifiedEmail()) "1" else "0"

        return kvs
    }

    /**
     * The extra parameters of a standalone ad request (a video preroll): the targeting of
     * [buildAdTargetingParams] for the first ad position, plus the section whose ad unit applies
     * ([Section.getAdSection]) with its category, whether the user is signed out, how many
     * interests they follow and whether a video ad may be placed.
     */
    @JvmStatic
    fun buildAdParams(
        adSection: Section?,
        isLoggedOut: Boolean,
        userInterests: Int,
        isVideoEligible: Boolean,
        gamAdUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
    ): Map<String, Any?> {
        // A standalone request is treated as not scrolling, not from briefing and at position 0,
        // with no flint winner and no limit-ad-tracking value. The base map is copied into a
        // nullable-valued map so that the keys below can be added.
        val params: MutableMap<String, Any?> = buildAdTargetingParams(
            isScrolling = false,
            fromBriefing = false,
            adPosition = 0,
            canPlaceVideoAd = isVideoEligible,
            adUnit = gamAdUnit,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys,
        ).toMutableMap()
        // The section keys are added only for a known ad section, and "section" only when its meta
        // has a root topic.
        adSection?.let {
            params["ad_section_id"] = it.remoteId
            it.meta.rootTopic?.let { topic -> params["section"] = topic }
        }
        // Added after the base targeting, so these keys replace any same-named kvs coming from the
        // ad unit.
        params["logged_out"] = if (isLoggedOut) "1" else "0"
        params["user_interests"] = userInterests
        params["video_eligible"] = if (isVideoEligible) "1" else "0"
        return params
    }

    /**
     * Reads the unit through the section's ad hints, so a section whose meta has no ad hints
     * yields null.
     */
    @JvmStatic
    val Section.gamAdUnit: AdUnit?
        get() = meta.adHints?.gamAdUnit

    /** The section's ad-server (GAM) unit, from the section's ad hints; null when it has none. */
    @JvmStatic
    fun findGamAdUnit(section: Section): AdUnit? = section.gamAdUnit

    /** The unit the section's ads are requested from: its ad-server unit. */
    @JvmStatic
    fun getAdUnit(section: Section): AdUnit? = findGamAdUnit(section)

    /** The targeting of an in-feed ad request; see [buildAdTargetingParams]. */
    @JvmStatic
    fun buildTargetingParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad?,
        isLimitedAdTrackingEnabledValue: String?
    ): Map<String, Any> = buildAdTargetingParams(
        isScrolling, fromBriefing, adPosition, canPlaceVideoAd, adUnit, brandSafetyTargetingKeys, flintWinAd, isLimitedAdTrackingEnabledValue
    )

    /**
     * The targeting of a banner request for a section: the in-feed targeting for [gamAdUnit], the
     * query's own parameters, the section ("section_id") and the limit-ad-tracking flag ("1"/"0").
     */
    fun buildTargetingParams(
        tocSectionId: String?,
        adQueryTargetingParams: Map<String, String>,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        gamAdUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        cnxLimitAdTracking: String?
    ): Map<String, Any?> {
        // Banner requests are always built as scrolling ("ngl" "1"), never from briefing and with
        // no flint winner. The connection's limit-ad-tracking value is passed through to
        // limit_ad_tracking.
        val params: MutableMap<String, Any?> = buildAdTargetingParams(
            true, false, adPosition, canPlaceVideoAd, gamAdUnit, brandSafetyTargetingKeys, null, cnxLimitAdTracking
        ).toMutableMap()
        // Put after the base targeting, so a query parameter with the same key replaces the
        // computed value.
        params.putAll(adQueryTargetingParams)
        tocSectionId?.let { params["section_id"] = it }
        return params
    }

    /**
     * Java-facing entry that forwards every argument unchanged; isPersistent keeps its default of
     * false.
     */
    @JvmStatic
    fun trackVideoProgress(feedItem: FeedItem?, position: Int, metricValues: AdMetricValues?, omidSessionInfo: VideoAdSession?, duration: Float, context: Context?, tracking: List<Tracking>?, firedQuartileMetrics: BooleanArray, isExpandMode: Boolean, fromBriefing: Boolean) = trackVideoQuartile(feedItem, position, metricValues, omidSessionInfo, duration, context, tracking, firedQuartileMetrics, isExpandMode, fromBriefing)

    /**
     * Fires the quartile events up to the given position that have not been fired yet.
     * Additionally, an impression url is fired at the START time.
     *
     * @param position a number between 0 and 100
     */
    @Synchronized
    @JvmStatic
    fun trackVideoQuartile(
        feedItem: FeedItem? = null,
        position: Int,
        metricValues: AdMetricValues?,
        omidSessionInfo: VideoAdSession? = null,
        duration: Float = 0f,
        context: Context? = null,
        tracking: List<Tracking>?,
        firedQuartileMetrics: BooleanArray,
        isExpandMode: Boolean,
        fromBriefing: Boolean,
        isPersistent: Boolean = false
    ) {
        // An out-of-range position is reported to the crash reporter and the call returns without
        // marking or firing anything.
        if (position < 0 || position > 100) {
            CrashReporter.logException(IllegalStateException("Position percentage is wrong $position"))
            return
        }

        // Integer division maps the percentage to a quartile index from 0 to 4: 24 gives 0, 60
        // gives 2 and 100 gives 4.
        val currentQuartile = position / 25
        // Walks down from the current quartile and stops at the first flag already set. With flags
        // [true, false, false, false, false] and position 60, it yields 2 and then 1. Skipped
        // quartiles are therefore caught up in a single call, highest first.
        val quartileList = currentQuartile.downTo(0)
            .takeWhile { !firedQuartileMetrics[it] }
        for (index in quartileList) {
            // With no metric values nothing is marked or fired, so a later call that has metrics
            // reports these quartiles then.
            if (metricValues != null) {
                // The flag is set before anything is logged, so a repeated or concurrent call
                // under the object lock never reports the quartile twice.
                firedQuartileMetrics[index] = true
                val metrics = metricValues.getImpressionForPosition(index)
                AdManager.logAdMetricNow(metrics, null, false, isExpandMode, fromBriefing)
                // Without tracking entries only the ad metric is logged; tracker URLs, session
                // calls and analytics events are all skipped.
                if (tracking != null) {
                    when (index) {
                        0 -> { // video start
                            // Only the first Tracking entry that has start URLs is fired; later
                            // entries are not.
                            tracking.firstOrNull { it.start != null }?.start?.let {
                                fireUrls(it)
                            }
                            // With no context the session receives volume 0. Session calls are
                            // posted to the main thread, while this method may run on any thread.
                            val initialVolume = if (context != null) OmidManager.getDeviceVolume(context) else 0f
                            FlipboardManager.instance.runOnMainThread { omidSessionInfo?.setDurationAndVolume(duration, initialVolume) }
                            // The impression is logged only for flint ads and combines the flint
                            // impression URLs with any impression URLs from the item's VAST ad.
                            val flintAd = feedItem?.flintAd
                            if (flintAd != null) {
                                val impressionTrackingUrls = mutableListOf<String>()
                                flintAd.impression_tracking_urls?.let {
                                    impressionTrackingUrls.addAll(it)
                                }
                                feedItem.vast?.Ad?.Impression?.let {
                                    impressionTrackingUrls.addAll(it)
                                }
                                AdManager.logImpression(
                                    flintAd.impressionValue,
                                    AdManager.AdEventType.IMPRESSION,
                                    impressionTrackingUrls,
                                    flintAd,
                                    null
                                )
                                FlipboardManager.instance.runOnMainThread { omidSessionInfo?.impressionOccurred() }
                            }

                            // Persistent videos log an extra start event before the generic 0
                            // percent event.
                            if (isPersistent) {
                                FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                            }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                        }
                        1 -> {
                            tracking.firstOrNull { it.firstQuartile != null }?.firstQuartile?.let {
                                fireUrls(it)
                            }
                            FlipboardManager.instance.runOnMainThread { omidSessionInfo?.firstQuartile() }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                        }
                        2 -> {
                            tracking.firstOrNull { it.midpoint != null }?.midpoint?.let {
                                fireUrls(it)
                            }
                            FlipboardManager.instance.runOnMainThread { omidSessionInfo?.midpoint() }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                        }
                        3 -> {
                            tracking.firstOrNull { it.thirdQuartile != null }?.thirdQuartile?.let {
                                fireUrls(it)
                            }
                            FlipboardManager.instance.runOnMainThread { omidSessionInfo?.thirdQuartile() }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                        }
                        // Completion also fires the completion tracker URLs and, for persistent
                        // videos, a separate completion event.
                        4 -> {
                            tracking.firstOrNull { it.complete != null }?.complete?.let {
                                fireUrls(it)
                            }
                            FlipboardManager.instance.runOnMainThread { omidSessionInfo?.complete() }
                            FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)
                            if (isPersistent) {
                                FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Quartile reporting for a video page that plays outside an ad session (a storyboard video):
     * [trackVideoQuartile] at [duration] percent of the video. The midpoint and the completion are
     * reported only when asked; otherwise they are marked in [reportedEvents] as done.
     */
    @JvmStatic
    fun reportVideoProgress(
        duration: Int,
        metricValues: AdMetricValues?,
        impressionTrackingUrls: List<Tracking>?,
        reportedEvents: BooleanArray,
        reportMidpoint: Boolean = true,
        reportCompletion: Boolean = true
    ) {
        // Marking a quartile as reported also stops the downward walk in trackVideoQuartile at
        // that index. With all flags false and midpoint marked, position 30 yields 1 and 0, and a
        // later 100 yields 4 and 3. Here the duration argument is treated as the playback
        // percentage.
        if (!reportMidpoint) reportedEvents[2] = true
        if (!reportCompletion) reportedEvents[4] = true
        trackVideoQuartile(
            position = duration,
            metricValues = metricValues,
            tracking = impressionTrackingUrls,
            firedQuartileMetrics = reportedEvents,
            isExpandMode = false,
            fromBriefing = false
        )
    }

    /**
     * Logs the pause metric for the ad, then fires the pause URLs of the first Tracking entry that
     * has any. Tracking null or no such entry fires no URLs.
     */
    @Synchronized
    @JvmStatic
    fun firePauseTrackers(metricValues: AdMetricValues?, ad: Ad?, tracking: List<Tracking>?, fromBriefing: Boolean) {
        AdManager.logAdMetricSimple(metricValues?.pause, ad, true, fromBriefing)
        fireUrls(tracking?.firstOrNull { it.pause != null }?.pause)
    }

    /**
     * A rewind only logs the metric; no tracker URLs are fired for it.
     */
    @Synchronized
    @JvmStatic
    fun fireRewind(metricValues: AdMetricValues?, ad: Ad?, fromBriefing: Boolean) {
        AdManager.logAdMetricSimple(metricValues?.rewind, ad, true, fromBriefing)
    }

    /**
     * Unlike the quartile calls, expand is invoked on the calling thread and not posted to the
     * main thread.
     */
    @Synchronized
    fun trackFullscreenExpand(
        metricValues: AdMetricValues?,
        ad: Ad?,
        omidSessionInfo: VideoAdSession? = null,
        tracking: List<Tracking>? = null,
        fromBriefing: Boolean
    ) {
        AdManager.logAdMetricSimple(metricValues?.tap_to_expand, ad, true, fromBriefing)
        omidSessionInfo?.expand()
        fireUrls(tracking?.firstOrNull { it.fullscreen != null }?.fullscreen)
    }

    /**
     * Check if brand safety targeting is enabled.
     * locale == US AND enabled AND minVersion <= appVersion
     */
    /** How many feed items next to an ad slot give the brand-safety keys of the ad request. */
    @JvmStatic
    fun numBrandSafetyItems(): Int = ConfigHolder.getConfigSetting().AdBrandSafetyNumItems

    /**
     * Checks in order: tablet mode and briefing both give false; otherwise the default locale must
     * match the US language and country (en-GB gives false); then the config's minimum app version
     * decides.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(fromBriefing: Boolean = false): Boolean {
        val shouldUseTargeting = (Locale.getDefault().language == Locale.US.language
            && Locale.getDefault().country == Locale.US.country)
        if (FlipboardManager.instance.isTabletMode) {
            return false
        }

        if (fromBriefing) {
            return false
        }

        return if (shouldUseTargeting) {
            // fromBriefing is always false at this point, so the version check uses the
            // non-briefing floor.
            isAdVersionSupported(ConfigHolder.getConfigSetting().adBrandSafetyMinAppVersion, fromBriefing)
        } else {
            false
        }
    }

    /**
     * Logs an enter event as soon as the sheet is shown and an exit event when the sheet is
     * dismissed. The exit event carries the chosen reason and success 1 only after a confirmed
     * report, and 0 otherwise.
     */
    fun showReportDialog(context: Context, section: Section?, ad: FeedItem, contentView: View) {
        val reportingEvent = UsageEvent.create(EventAction.exit, EventCategory.general)
        reportingEvent.set(CommonEventData.type, EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            reportingEvent.set(CommonEventData.ad_query_id, it)
        }
        val actionSheet = ActionSheet.newStyle(context)
        // Captured by the confirm and dismiss callbacks; it stays false unless the positive button
        // is pressed.
        var success = false
        // Each sheet item opens a confirmation dialog. Cancel only dismisses the sheet, so the
        // exit event then records success 0.
        fun onReason(reason: AdReportReason) {
            setTitleRes(MaterialAlertDialogBuilder(context), R.string.ad_reporting_confirm_alert_title)
                .setNegativeButton(R.string.cancel_button) { _, _ -> // Close action menu, and go on with App
                    actionSheet.dismiss()
                }
                .setPositiveButton(R.string.flag_inappropriate) { _, _ ->
                    submitAdReport(context, section, ad, reason, contentView)
                    // Set before the sheet is dismissed, because dismissing triggers the listener
                    // that submits the exit event.
                    reportingEvent.set(CommonEventData.method, reason.name)
                    success = true
                    actionSheet.dismiss()
                }
                .show()
        }
        actionSheet.setTitle(R.string.ad_reporting_title)
        actionSheet.addItem(R.string.ad_reporting_deceptive) { onReason(AdReportReason.deceptive) }
        actionSheet.addItem(R.string.ad_reporting_broken) { onReason(AdReportReason.broken) }
        actionSheet.addItem(R.string.ad_reporting_irrelevant) { onReason(AdReportReason.irrelevant) }
        actionSheet.addItem(R.string.ad_reporting_inappropriate) { onReason(AdReportReason.inappropriate) }
        // The scam item is sent as the fake reason.
        actionSheet.addItem(R.string.ad_reporting_scam) { onReason(AdReportReason.fake) }
        actionSheet.setOnDismissListener {
            reportingEvent.set(CommonEventData.success, if (success) 1 else 0) // cancel is 0, success is 1
            reportingEvent.submit()
        }
        actionSheet.show()
        val enterReport = UsageEvent.create(EventAction.enter, EventCategory.general)
        enterReport.set(CommonEventData.type, EventDataType.report_ad)
        ad.adHolder?.ad?.queryId?.let {
            enterReport.set(CommonEventData.ad_query_id, it)
        }
        enterReport.submit()
    }

    /**
     * The report button is shown unless the remote config disables it.
     */
    fun isAdReportButtonEnabled(): Boolean {
        return !ConfigManager.getConfig().disableAdReportButton
    }

    /**
     * consentState is read when this method is called, not at subscription. When it is empty, the
     * map step asks AdvertisingIdFetcher synchronously on the subscribing thread and emits true
     * only for the string "1".
     */
    fun observeLimitAdTracking(context: Context): Observable<Boolean> {
        return Observable.just(consentState)
            .map { cached -> cached.orElseGet { AdvertisingIdFetcher.apply(0).get() == "1" } }
    }

    /**
     * A null id is never treated as a GAM unit; otherwise the id must start with one of the
     * config's prefixes, so an empty prefix list gives false.
     */
    @JvmStatic
    fun isGamAdUnit(gamAdUnitId: String?): Boolean {
        if (gamAdUnitId == null) {
            return false
        }

        return ConfigManager.getConfig().gamOnlyUnitIdPrefixes.any { gamOnlyUnitPrefix ->
            gamAdUnitId.startsWith(gamOnlyUnitPrefix)
        }
    }

    /**
     * Cached limit-ad-tracking answer; when it is empty, observeLimitAdTracking falls back to
     * AdvertisingIdFetcher.
     */
    private var consentState = Optional.empty<Boolean>()

    /**
     * A null list fires nothing, so callers can pass a lookup result that may be missing without
     * checking it.
     */
    private fun fireUrls(urls: List<String>?) {
        urls?.let {
            AdManager.fireTrackers(it)
        }
    }

    /**
     * This method takes a screenshot of the Ad view and uploads it to the server together with
     * the ad info and the report.
     */
    internal fun uploadReportWithScreenshot(
        s3Url: String,
        contentView: View,
        ad: FeedItem,
        reportingBody: AdReportingBody,
        reportType: AdReportReason
    ) {
        // Irrelevant reports are sent without a screenshot; every other reason snapshots the ad
        // view through the bitmap pool.
        val context = contentView.context
        val snapshot: BitmapPageCanvas? = if (reportType == AdReportReason.irrelevant) {
            null
        } else {
            // Get the snapshot of the view and extract the bitmap
            BitmapPool
                .getInstance(context, UiUtils.resolveThemeColor(context, R.attr.backgroundDefault))
                .snapshot(contentView)
        }

        var fileBody: RequestBody? = null
        if (snapshot != null) {
            // Joins the cache directory and the file name with exactly one slash, so every report
            // reuses the same path.
            val screenshot = File(
                StringBuilder(context.cacheDir.absolutePath)
                    .let { if (it.last() != '/') it.append('/') else it }
                    .append("report_ad_screenshot.jpg").toString()
            )
            // Removes the previous report's screenshot so that the new file holds only this
            // snapshot.
            screenshot.delete()
            try {
                screenshot.createNewFile()
                // save bitmap to the cache file
                UiHelper.saveBitmapAsJpeg(snapshot.bitmap, screenshot)
                // The pooled bitmap is returned once its JPEG is written; the request body then
                // streams from the file.
                BitmapPool.recycle(snapshot)

                fileBody = screenshot.asRequestBody("image/jpeg".toMediaType())
            } catch (e: IOException) {
                // On an I/O failure fileBody stays null and the upload below still goes ahead
                // without an image.
                CrashReporter.logException(e, "Failed to upload ad info to S3")
            }
        }

        // The ad JSON and the report JSON become request bodies only when serialization returns
        // text; a null result is passed on as a null part.
        val jsonFromAd = ad.toJson()
        val jsonBody = jsonFromAd?.toJsonRequestBody()
        var flipboardAnalytics: RequestBody? = null
        val contentReport = reportingBody.toJson()
        if (null != contentReport) {
            flipboardAnalytics = contentReport.toJsonRequestBody()
        }

        // The upload runs on an I/O thread, and its success and error handlers run on the main
        // thread.
        val x = FlipboardManager.instance.contentService.api
            .uploadStoryboard(s3Url, VideoSourceResolver.getSavedFtvSet(), fileBody, jsonBody, flipboardAnalytics)
        x.subscribeOnIo()
            .observeOnMain()
            .doOnNext(AdInfoUploadSuccessHandler(s3Url))
            .doOnError(AdInfoUploadErrorHandler).subscribe(ApiSubscriber())
    }

    /**
     * This method sends the ad report to the server and shows a thank-you snackbar to the user.
     */
    private fun submitAdReport(context: Context, section: Section?, ad: FeedItem, adReportingType: AdReportReason, contentView: View) {
        // Prepare the ad model--that forms the request body--for report.
        val feedItemWithTracking = ad.refersTo ?: ad
        // Title, body and image come from the referenced item when there is one, while the
        // tracking values further down come from the wrapper item itself.
        val adTitle = feedItemWithTracking.strippedTitle
        // The body falls back from the excerpt to the subtitle and then to the caption, so it is
        // null only when all three are missing.
        val adBody = feedItemWithTracking.strippedExcerptText ?: (feedItemWithTracking.subtitle
            ?: (feedItemWithTracking.caption))
        // The native ad's advertiser wins; the item's advertiserName is used only without one.
        val advertiser = ad.dfpUnifiedNativeAd?.advertiser
            ?: ad.advertiserName
        val mediationAdapterClassName = ad.adHolder?.ad?.mediationAdapterClassName
            ?: ad.dfpUnifiedNativeAd?.responseInfo?.mediationAdapterClassName
        val imageUrl = feedItemWithTracking.image?.image ?: feedItemWithTracking.availableImage?.image

        // Click and impression URLs and the flint ids come from the item being reported; unitId
        // comes from the section's GAM unit and is null without a section.
        val clickUrl = ad.clickValue
        val impressionUrl = ad.impressionValue
        val id = ad.flintAd?.flint_ad_id
        val orderId = ad.flintAd?.orderId
        val unitId = section?.gamAdUnit?.unit_id
        val report = AdReportingBody(adTitle, adBody, advertiser, mediationAdapterClassName, imageUrl, clickUrl, impressionUrl, id, orderId, unitId)

        val queryId = ad.adHolder?.ad?.queryId?.toString()
        val forwarderReqId = section?.remoteId

        // Attachments are uploaded unless the config disables them; internal builds upload either
        // way.
        val shouldUpload = !(ConfigManager.getConfig().disableAdReportAttachmentUpload && !FlipboardManager.instance.isInternalBuild())
        // The flag request needs both the ad query id and the section id; without either it is
        // logged as an exception and not sent. The thank-you snackbar below appears in both cases.
        if (queryId != null && forwarderReqId != null) {
            val x = FlipboardManager.instance.contentService.api
                .flagAd(queryId, forwarderReqId, adReportingType.name, shouldUpload, report.wrapper)
            x
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext(
                    AdReportSuccessHandler(report, shouldUpload, contentView, ad, adReportingType)
                )
                .doOnError(AdReportErrorHandler)
                .subscribe(ApiSubscriber())
        } else {
            CrashReporter.logException(RuntimeException("No queryId To report ad with"))
        }

        // Show Thank you snackbar to the user.
        UiHelper.showSnackbarWithCallback(contentView, context, R.string.thank_you_feedback, null)
    }

    /**
     * The targeting as the ad server's custom parameters ("cust_params"): key=value pairs joined
     * by "&", collections joined by ","; null values are left out.
     */
    @JvmStatic
    fun serializeMap(map: Map<String, Any?>): String =
        map.entries.filter { it.value != null }.associate { it.key to it.value!! }.formatKeyValues()

    /**
     * Joins entries as key=value separated by "&", and collections by ","; for example ngl "1" and
     * experiments [a, b] give "ngl=1&experiments=a,b". Values are not URL-encoded here.
     */
    fun Map<String, Any>.formatKeyValues() =
        entries.joinToString("&") { entry ->
            entry.key + "=" + entry.value.let { if (it is Collection<*>) it.joinToString(",") else it }
        }

    /**
     * A null config version gives false. Otherwise both strings are parsed into version codes, and
     * the result is true when the config version is at or below the fixed version chosen by
     * fromBriefing.
     */
    fun isAdVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean {
        if (checkVersion == null) {
            return false
        }
        val remoteVersionCode = FlipboardManager.instance.parseVersionCode(checkVersion)
        val minVersion = FlipboardManager.instance.parseVersionCode(if (fromBriefing) "3.4.9" else "4.3.37")
        return remoteVersionCode <= minVersion
    }
}
