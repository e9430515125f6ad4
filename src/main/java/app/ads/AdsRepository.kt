/*
 * Loads a Google Ad Manager banner view for a section. queryAd reads the limit-ad-tracking flag,
 * builds targeting parameters, waits for an Amazon 320x50 bid, and then passes the merged
 * parameters to an AdLoader. suspendCoroutine bridges each SDK callback into a coroutine, so every
 * query suspends until a listener resumes it with a view, a map or null. The listeners also submit
 * usage events tied together by a UUID for each query. shouldLoadDetailBannerAd paces banner loads
 * with a counter kept for each instance.
 */
package app.ads

import android.content.Context
import android.util.Log
import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import app.ads2.NativeAdHelper
import versioning.VersionUtils
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.time.DateFormatter
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID
import flipboard.toolbox.TaggedLogger
import privacy.UsPrivacy

class AdsRepository {

    /**
     * Counts calls to shouldLoadDetailBannerAd that passed every config check. It lives for each
     * repository instance and is only ever incremented, never reset.
     */
    private var attemptCount = 0

    // region private functions

    /**
     * Returns a Pair containing the limit ad tracking enabled boolean value and advertising ID string value.
     * When ad tracking is limited, the advertising ID is set to:
     *    00000000-0000-0000-0000-000000000000
     * If the info cannot be retrieved, both values are null.
     */
    private suspend fun fetchAdvertisingIdInfo(context: Context): Pair<Boolean?, String?> =
        withContext(Dispatchers.IO) {
            // The advertising ID lookup is a blocking call, which is why it runs on the IO
            // dispatcher.
            if (TaggedLogger.isLoggable()) {
                Log.d(logger.tag(), "[getAdvertisingIdInfo] retrieving advertising ID info...")
            }

            // Any exception from the lookup becomes Pair(null, null), so callers must treat a null
            // flag as unknown. queryAd then sends no cnx value and passes false to the GAM
            // listener.
            return@withContext try {
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

                val isLimitAdTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled
                Pair(
                    isLimitAdTrackingEnabled,
                    when {
                        // The client's ID is passed through only when tracking is not limited;
                        // otherwise it is discarded.
                        !isLimitAdTrackingEnabled -> advertisingIdInfo.id
                        else -> UUID(0L, 0L).toString()
                    }
                ).also { pair ->
                    when {
                        TaggedLogger.isLoggable() -> {
                            Log.d(logger.tag(), "[getAdvertisingIdInfo] retrieved, isLimitAdTrackingEnabled=${pair.first}, advertisingId=${pair.second}")
                        }
                    }
                }
            } catch (e: Exception) {
                when {
                    TaggedLogger.isLoggable() -> {
                        Log.d(logger.tag(), "[getAdvertisingIdInfo] failed to retrieve")
                    }
                }

                Pair(null, null)
            }
        }

    /**
     * Suspends until AmazonAdCallback resumes it with the response's custom display params on
     * success, or with null on failure. The request asks for a single 320x50 slot, and the slot ID
     * depends on whether the device is a TV.
     */
    private suspend fun queryAmazon320x50Ad() = suspendCoroutine<Map<String, List<String>>?> { continuation ->
            val adNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER)
            val request = DTBAdRequest(adNetworkInfo).also { adRequest ->
                val privacyString = UsPrivacy.usPrivacyString()
                // The us_privacy custom target is attached only when a privacy string exists; with
                // a null string the request is sent without it.
                if (privacyString != null) {
                    adRequest.putCustomTarget("us_privacy", privacyString)
                }

                adRequest.setSizes(
                    DTBAdSize(
                        BannerSize._320x50.width,
                        BannerSize._320x50.height,
                        if (FlipboardManager.instance.isTvDevice) {
                            "YOUR_AMAZON_TV_SLOT_UUID"
                        } else {
                            "YOUR_AMAZON_MOBILE_SLOT_UUID"
                        }
                    )
                )
            }

            if (TaggedLogger.isLoggable()) {
                Log.d(logger.tag(), "[queryAmazon320x50Ad] loading ad...")
            }

            // loadAd returns at once. The continuation is resumed only from one of the two
            // AmazonAdCallback methods.
            request.loadAd(AmazonAdCallback(continuation))
        }


    private suspend fun queryGamAd(
        context: Context,
        adQueryConfig: AdQueryConfig,
        adSizes: Array<AdSize>,
        isLimitAdTrackingEnabled: Boolean,
        customTargetingParams: Map<String, Any?>,
        item: FeedItem?,
        adPosition: Int
    ): AdManagerAdView? {
        val adUnitId = adQueryConfig.adUnitId()

        // Both guards return null before any SDK work, so no AdLoader, UUID or usage event is
        // created when there is no unit ID or no size fits.
        if (adUnitId == null) {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] cannot query ad, no unit ID")
                }
            }

            return null
        }

        if (adSizes.isEmpty()) {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] cannot query ad, no ad sizes")
                }
            }

            return null
        }

        return suspendCoroutine { continuation ->
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] querying ad...")
                }
            }

            // startTime feeds the time_spent value that GamAdLoadedListener reports. The random
            // UUID links the inventory and click events of this one query.
            val startTime = System.currentTimeMillis()
            val uuid = UUID.randomUUID()

            val builder = AdLoader.Builder(context, adUnitId)

            // Views are requested in every size in adSizes via the spread operator.
            // GamAdLoadedListener resumes with the loaded view, and GamAdListener resumes with
            // null on failure; both share this continuation.
            builder.forAdManagerAdView(
                GamAdLoadedListener(
                    startTime,
                    continuation,
                    uuid,
                    adQueryConfig,
                    adPosition,
                    isLimitAdTrackingEnabled,
                ),
                *adSizes
            )

            builder.withAdListener(GamAdListener(uuid, adQueryConfig, continuation))

            // Null-valued targeting entries are filtered out first, so the non-null assertion in
            // mapValues cannot throw. The item's source URL, if any, is passed along with the
            // filtered map.
            val request = NativeAdHelper.buildAdRequest(item?.sourceURL, null, customTargetingParams.filterValues { it != null }.mapValues { it.value!! })

            // Starts the asynchronous load. The coroutine continues only once a listener resumes
            // the continuation.
            builder.build().loadAd(request)
        }
    }

    // endregion

    /**
     * Returns a positive refresh interval if the ad refresh functionality is supported
     * by current app version
     * and
     * server side config provides a positive detail ad refresh interval config
     */
    fun getDetailAdRefreshInterval2(): Long? {
        val detailAdRefreshMinAppVersion = ConfigManager.config.detailAdRefreshMinAppVersion

        // Refresh needs a configured minimum app version that VersionUtils.isAtLeast accepts
        // against the fixed version string. With no minimum configured, the method returns null.
        if (detailAdRefreshMinAppVersion != null && VersionUtils.isAtLeast("4.3.37", detailAdRefreshMinAppVersion)) {
            // Non-positive values become null. For example, a configured 0 yields null, while a
            // positive value is converted by DateFormatter.toRefreshInterval.
            val adRefreshDelayInMilliSeconds = ConfigManager.config.detailAdRefreshInterval.takeIf { it > 0 }

            return adRefreshDelayInMilliSeconds?.let { DateFormatter.toRefreshInterval(it) }
        }

        return null
    }

    /**
     * Returns the loaded GAM AdManagerAdView, or null if no ad could be loaded.
     */
    suspend fun queryAd(context: Context,
                        adQueryConfig: AdQueryConfig,
                        section: Section,
                        item: FeedItem?,
                        availableWidthDp: Int,
                        availableHeightDp: Int,
                        canPlaceVideoAd: Boolean,
                        brandSafetyTargetingKeys: BrandSafetyTargetingKeys,
                        adPosition: Int): AdManagerAdView? {
        when {
            TaggedLogger.isLoggable() -> {
                Log.d(logger.tag(), "[queryAd] config: $adQueryConfig")
            }
        }

        // Only the limit flag is used here. Null (failed lookup) leaves cnxLimitAdTracking null,
        // true becomes "1" and false becomes "0".
        val isLimitAdTrackingEnabled = fetchAdvertisingIdInfo(context).first

        val targetingParams: Map<String, Any?> = AdHelper.buildTargetingParams(
            tocSectionId = section.getTocSectionId(),
            adQueryTargetingParams = adQueryConfig.targetingParams(),
            adPosition = adPosition,
            canPlaceVideoAd = canPlaceVideoAd,
            gamAdUnit = AdHelper.findGamAdUnit(section),
            brandSafetyTargetingKeys = brandSafetyTargetingKeys,
            cnxLimitAdTracking = isLimitAdTrackingEnabled?.let { if (it) "1" else "0" }
        )

        when {
            TaggedLogger.isLoggable() -> {
                Log.d(logger.tag(), "[queryAd] targeting params: $targetingParams")
            }
        }

        // The Amazon bid is awaited before the GAM query. A failed bid yields an empty map, so the
        // GAM request still goes out.
        val amazon320x50AdCustomParams = queryAmazon320x50Ad() ?: mapOf()

        // sizesFor picks sizes for the available area; an empty array makes queryGamAd return
        // null.
        val adSizes: Array<AdSize> = adQueryConfig.sizesFor(availableWidthDp, availableHeightDp)

        // In the map sum the right-hand map wins on shared keys. For example, a key present in
        // both ends with the targeting value, not the Amazon list. An unknown tracking flag is
        // passed as false.
        return queryGamAd(
            context,
            adQueryConfig,
            adSizes,
            isLimitAdTrackingEnabled ?: false,
            customTargetingParams = amazon320x50AdCustomParams + targetingParams,
            item,
            adPosition
        )
    }

    /**
     * The 320x50 detail banner ad is loaded if the config has a unit ID and includes that size,
     * and the server side pacing config is positive; every pacing-th attempt loads.
     */
    fun shouldLoadDetailBannerAd(adQueryConfig: AdQueryConfig): Boolean {
        // Each early return leaves attemptCount untouched, so only calls that pass all three
        // checks advance the pacing.
        if (adQueryConfig.adUnitId() == null) {
            if (TaggedLogger.isLoggable()) {
                Log.d(logger.tag(), "[shouldLoadDetailBannerAd] disabled, no unit ID")
            }

            return false
        }

        if (!adQueryConfig.sizes().contains(BannerSize._320x50)) {
            if (TaggedLogger.isLoggable()) {
                Log.d(logger.tag(), "[shouldLoadDetailBannerAd] disabled for app version")
            }
            return false
        }

        val detailAdPacing = ConfigManager.config.detailAdPacing

        if (detailAdPacing <= 0) {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[shouldLoadDetailBannerAd] disabled, DetailAdPacing: $detailAdPacing")
                }
            }

            return false
        }

        // With pacing 3, attempts 0, 1, 2, 3 and 4 give true, false, false, true and false. The
        // first eligible call always loads, then every third one.
        val shouldLoad: Boolean = attemptCount % detailAdPacing == 0

        if (TaggedLogger.isLoggable()) {
            Log.d(logger.tag(), "[shouldLoadDetailBannerAd] shouldLoad: $shouldLoad (pacing=$detailAdPacing, attempt=$attemptCount)")
        }

        // The increment comes after the check, so attempt 0 loads. Because the count is never
        // reset, a new pacing applies to the running count: count 5 with pacing 5 loads on the
        // next call.
        attemptCount++

        return shouldLoad
    }

    /**
     * Handles failure and click callbacks for one GAM query. A failure resumes the continuation it
     * shares with GamAdLoadedListener.
     */
    private class GamAdListener(
        private val uuid: UUID,
        private val adQueryConfig: AdQueryConfig,
        private val continuation: Continuation<AdManagerAdView?>
    ) : com.google.android.gms.ads.AdListener() {

        override fun onAdFailedToLoad(adError: LoadAdError) {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] onAdFailedToLoad")
                }
            }

            continuation.resume(null)
        }

        override fun onAdClicked() {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] onAdClicked")
                }
            }

            // A click submits a usage event with the same query UUID as the inventory event; it
            // does not touch the continuation.
            UsageEvent.create(UsageEvent.EventAction.click,
                    UsageEvent.EventCategory.ad).apply {
                set(UsageEvent.CommonEventData.ad_query_id, uuid)
                set(UsageEvent.CommonEventData.section_id, adQueryConfig.sectionId())
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
            }.submit()
        }
    }

    /**
     * Bridges the Amazon callbacks to queryAmazon320x50Ad. A failure resumes with null, which
     * queryAd turns into an empty map.
     */
    private class AmazonAdCallback(private val continuation: Continuation<Map<String, List<String>>?>) : DTBAdCallback {

        override fun onFailure(adError: AdError) {
            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryAmazon320x50Ad] load failed, error: ${adError.message}")
                }
            }

            continuation.resume(null)
        }

        override fun onSuccess(adResponse: DTBAdResponse) {
            val defaultDisplayAdsRequestCustomParams = adResponse.defaultDisplayAdsRequestCustomParams

            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryAmazon320x50Ad] load success, custom params: ${defaultDisplayAdsRequestCustomParams.entries.joinToString { (k, v) -> "${k}=$v" }}")
                }
            }

            // The custom params are returned as given and later merged into the GAM targeting map.
            continuation.resume(defaultDisplayAdsRequestCustomParams)
        }
    }

    /**
     * Reports the loaded view as an inventory usage event, then resumes queryGamAd with it.
     */
    private class GamAdLoadedListener(private val startTime: Long,
                                      private val continuation: Continuation<AdManagerAdView?>,
                                      private val uuid: UUID,
                                      private val adQueryConfig: AdQueryConfig,
                                      private val adPosition: Int, // flip-count Usage event param
                                      private val isLimitAdTrackingEnabled: Boolean) : OnAdManagerAdViewLoadedListener {

        override fun onAdManagerAdViewLoaded(adManagerAdView: AdManagerAdView) {
            val endTime = System.currentTimeMillis()
            // Covers the time from just before the AdLoader was built until this callback. For
            // example, a start of 1000 and an end of 1450 give 450 ms.
            val duration = endTime - startTime

            when {
                TaggedLogger.isLoggable() -> {
                    Log.d(logger.tag(), "[queryGamAd] onAdManagerAdViewLoaded, took ${duration}ms")
                }
            }

            UsageEvent.create(UsageEvent.EventAction.inventory,
                    UsageEvent.EventCategory.ad).apply {
                set(UsageEvent.CommonEventData.ad_query_id, uuid)
                set(UsageEvent.CommonEventData.section_id, adQueryConfig.sectionId())
                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gam)
                set(UsageEvent.CommonEventData.display_style, adManagerAdView.adSize?.let { adSize ->
                    BannerSize.fromSize(adSize.width, adSize.height)
                })
                set(UsageEvent.CommonEventData.flip_count, adPosition)
                set(UsageEvent.CommonEventData.success, if (isLimitAdTrackingEnabled) 1 else 0)
                set(UsageEvent.CommonEventData.time_spent, duration)
            }.submit()

            // Resumed last, after the usage event has been submitted.
            continuation.resume(adManagerAdView)
        }
    }

    // region companion

    companion object {

        /**
         * Shared by the repository and its nested listeners, which all log under this one tag and
         * only when TaggedLogger.isLoggable() allows.
         */
        private val logger = TaggedLogger("ads")

    }

    // endregion

}
