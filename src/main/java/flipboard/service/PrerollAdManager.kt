/*
 * Decides whether a preroll video ad should be fetched for a feed item, fetches it through
 * AdNetworkClient and reports the outcome as one PrerollInfo. Pacing state lives in this
 * singleton: onAdEvent records ad starts, while onVideoChanged and the foreground listener clear
 * the session flag. tryToLoadAd reads that state when it is called, but the fetch runs only when
 * the returned Observable is subscribed.
 */
package flipboard.service

import ads.reporting.AdTargetingFactory
import app.math.AnalyticsSession
import app.math.observeOnMain
import app.math.subscribeOnIo
import app.rx.ApiSubscriber
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import com.google.ads.interactivemedia.v3.api.AdEvent
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent.PrerollReason
import flipboard.util.FlipLog
import io.reactivex.rxjava3.internal.operators.observable.ObservableCreate
import ads.reporting.AdHelper
import java.util.concurrent.TimeUnit

object PrerollAdManager {
    /**
     * Non-null while a fetch is in flight; tryToLoadAd refuses to start another, and doFinally
     * clears it.
     */
    private var currentAdFetch: Disposable? = null

    //region Preroll Ad Pacing Variables
    private var lastAdStartMillis = 0L
    /**
     * While false, the next eligible video gets an ad without frequency or dice checks; each
     * STARTED event sets it true.
     */
    private var adPlayedThisSession = false
    private var isPlayingAd = false
    //endregion

    private var listenerRegistered = false

    internal val logger = FlipLog.getOrCreateLog("preroll_video_ad_manager")

    internal fun setAdPlayedThisSession(value: Boolean) {
        adPlayedThisSession = value
    }

    /**
     * Repeated calls return early, so only one foreground subscription is made.
     */
    fun registerForegroundListener() {
        if (listenerRegistered) {
            return
        }
        AnalyticsSession.messages().doOnNext(AppForegroundConsumer).subscribe()
        listenerRegistered = true
    }

    fun onAdEvent(event: AdEvent, isPlayingAd: Boolean) {
        PrerollAdManager.isPlayingAd = isPlayingAd
        if (event.type !== AdEvent.AdEventType.AD_PROGRESS) {
            logger.d("ad event: ${event.type.name}")
            event.adData?.let { logger.d("ad event log: $it") }
        }
        if (event.type == AdEvent.AdEventType.STARTED) {
            lastAdStartMillis = System.currentTimeMillis()
            adPlayedThisSession = true
        }
    }

    /**
     * Switching videos mid-ad clears the session flag, so the next tryToLoadAd takes the
     * first_video branch.
     */
    fun onVideoChanged() {
        if (isPlayingAd) {
            isPlayingAd = false
            adPlayedThisSession = false
            logger.d("video changed while playing ad, next video will have guaranteed ad")
        }
    }

    fun tryToLoadAd(section: Section, feedItem: FeedItem): Observable<PrerollInfo> {
        // Before any ad starts lastAdStartMillis is 0, giving seconds since the epoch, but this
        // value is only read once adPlayedThisSession is true, which onAdEvent sets together with
        // the timestamp.
        val secondsSinceLastAd = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastAdStartMillis)

        val shouldLoadAd: Boolean
        val prerollInfo: PrerollInfo

        // Checks run in order and the first match wins; with duration 20 and threshold 30 the item
        // is skipped as duration_threshold even if no ad has played yet.
        if (currentAdFetch != null) {
            logger.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
            shouldLoadAd = false
            prerollInfo = PrerollInfo(PrerollReason.pre_roll_fetch_in_progress)
        } else if (!AdHelper.isAdVersionSupported(ConfigManager.config.prerollVideoMinAppVersion, false)) {
            logger.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.3.37 (requires ${ConfigManager.config.prerollVideoMinAppVersion})")
            shouldLoadAd = false
            prerollInfo = PrerollInfo(PrerollReason.incompatible_app_version)
        } else if (feedItem.duration > 0 && feedItem.duration < ConfigManager.config.prerollVideoAdMinContentDuration) {
            logger.d("[tryToLoadAd] skip since video duration is under given threshold of ${ConfigManager.config.prerollVideoAdMinContentDuration}")
            shouldLoadAd = false
            prerollInfo = PrerollInfo(PrerollReason.duration_threshold)
        } else if (!adPlayedThisSession) {
            logger.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
            shouldLoadAd = true
            prerollInfo = PrerollInfo(PrerollReason.first_video)
        } else if (secondsSinceLastAd < ConfigManager.config.prerollVideoAdPacingMinSecondsBetweenAds) {
            logger.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $secondsSinceLastAd (requires >= ${ConfigManager.config.prerollVideoAdPacingMinSecondsBetweenAds})")
            shouldLoadAd = false
            prerollInfo = PrerollInfo(PrerollReason.frequency_cap)
        } else {
            // dice is uniform in 1..100, so a setting of 30 loads on rolls 1 to 30; 100 always
            // loads and 0 never does.
            val dice = (1..100).random()
            if (dice > ConfigManager.config.prerollVideoAdPacingPercentToCallAd) {
                logger.d("[tryToLoadAd] lucky! no ad! rolled a $dice (requires <= ${ConfigManager.config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                shouldLoadAd = false
                prerollInfo = PrerollInfo(PrerollReason.dont_show_ad)
            } else {
                logger.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $dice (requires <= ${ConfigManager.config.prerollVideoAdPacingPercentToCallAd} to load ad)")
                shouldLoadAd = true
                prerollInfo = PrerollInfo(PrerollReason.show_ad)
            }
        }

        // The skip branch and both Flint consumers each emit one PrerollInfo and then complete the
        // emitter.
        return ObservableCreate { emitter ->
            if (shouldLoadAd) {
                val targetingKeys = AdTargetingFactory.create(feedItem, FlipboardManager.instance.isTvDevice)
                // A response rejected by AdsPresenceValidator is routed through doOnError to the
                // GAM fallback in FlintAdErrorConsumer.
                currentAdFetch = AdNetworkClient.fetchSectionAds(
                        section.remoteId,
                        0,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        FlipboardManager.instance.isTvDevice,
                        true,
                        AdHelper.buildAdParams(section.adSection,
                                isLoggedOut = FlipboardManager.instance.isTvDevice,
                                userInterests = 0,
                                isVideoEligible = true,
                                gamAdUnit = AdHelper.findGamAdUnit(section),
                                brandSafetyTargetingKeys = targetingKeys,
                        ),
                        adRequestTrigger = "preroll"
                ).subscribeOnIo().observeOnMain()
                        .doOnNext(AdsPresenceValidator)
                        .map(FirstAdMapper)
                        .doOnNext(FlintAdSuccessConsumer(section, feedItem, targetingKeys, prerollInfo, emitter))
                        .doOnError(FlintAdErrorConsumer(section, feedItem, targetingKeys, prerollInfo, emitter))
                        .doFinally { currentAdFetch = null }
                        .subscribeWith(ApiSubscriber())
            } else {
                emitter.onNext(prerollInfo)
                emitter.onComplete()
            }
        }
    }
}
