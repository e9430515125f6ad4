/*
 * Turns an ad slot description into a loaded ad, using the Google Mobile Ads AdLoader or an
 * AdManagerAdView, and reports it as an RxJava Observable of AdManager.PendingAd. loadAds and
 * loadAdWithFallback build one observable per Ad through buildAdObservable and AdLoadFunction,
 * chain later ads as fallbacks, and turn a final error into a no-ad result on the main thread.
 * loadDfpNativeAd registers a native loader plus custom-format, promoted, FSA, flint and banner
 * loaders on one builder. Whichever callback fires fills the PendingAd's feed item and pushes it
 * through a shared serialized PublishSubject, which a configured timeout cuts off. prepareAdItems
 * attaches the holder to the items and wraps plain items in a referring native-ad item.
 */
package app.ads2

import app.ads.AdQueryConfig
import ads.reporting.AdHelper
import ads.reporting.BrandSafetyTargetingKeys
import app.ads.CeltraAdInfo
import app.ads.CollectionAdSource
import app.ads.ContentAdSource
import adtemplates.CustomTemplateAdContent
import app.ads.NativeAdContent
import app.ads.NativeHideInfo
import app.ads.StoryboardAdSource
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.section.item.FeedAdItemView
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.service.AdNetworkClient
import flipboard.service.AdUnitOverrides
import flipboard.service.ConfigHolder
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import privacy.UsPrivacy
import app.rx.ApiSubscriber
import app.math.RxUtils

object NativeAdHelper {

    /**
     * Called when the flint custom format arrives. The format ad is stored on the flint ad's own
     * item. That ad, not the request's holder, is wrapped in a new PendingAd, prepared and
     * emitted, and then the subject completes. NativeHideInfo is read here only for the log line.
     */
    private fun onFlintTemplateLoaded(
        ad: Ad,
        adObservable: Subject<AdManager.PendingAd>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val info = NativeHideInfo(nativeCustomTemplateAd)
        AdManager.log.d("DFP unified request header bidding ad loaded, hide = ${info.hideText}")
        ad.item.dfpNativeCustomTemplateAd = nativeCustomTemplateAd

        // prepareAdItems runs before the emit, so subscribers get the holder already attached and
        // a plain item already wrapped.
        val adHolder = AdManager.PendingAd(ad).apply {
            prepareAdItems(this)
        }
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Click callback for the flint format. Like every click callback in this object, it only logs
     * the label.
     */
    private fun onFlintTemplateClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the flint custom format ID on the builder. The ad to serve is captured in the load
     * lambda, so each builder is bound to one flint ad and one subject.
     */
    private fun AdLoader.Builder.addFlintTemplateLoader(
        adObservable: Subject<AdManager.PendingAd>,
        flintWinAd: Ad
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "11863818",
            { nativeCustomTemplateAd ->
                onFlintTemplateLoaded(
                    flintWinAd,
                    adObservable,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel -> onFlintTemplateClicked(ad, clickLabel) })
    }


    /**
     * Handles the line-item custom format. The request's item is replaced by a two-level item
     * built through createGenericCustomTemplateFeedItem. The LineItemID text is stored on the ad,
     * and then the subject emits and completes.
     */
    private fun onLineItemTemplateLoaded(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP unified request custom template ad loaded")
        // LineItemID comes from the template's text asset. Blank text or "_" becomes null through
        // nullIfBlank.
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        adHolder.ad.item = createGenericCustomTemplateFeedItem(
            nativeCustomTemplateAd,
            adHolder
        )
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onLineItemTemplateClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the line-item format ID. loadDfpNativeAd adds it only when the legacy video custom
     * template version check passes.
     */
    private fun AdLoader.Builder.addLineItemTemplateLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "12231345",
            { nativeCustomTemplateAd ->
                onLineItemTemplateLoaded(
                    adHolder,
                    adObservable,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel -> onLineItemTemplateClicked(ad, clickLabel) })
    }


    /**
     * Same steps as onLineItemTemplateLoaded, but the feed item is built with
     * CustomTemplateAdContent through createCustomTemplateFeedItem. Example: a LineItemID text of
     * "_" leaves lineItemId null.
     */
    private fun onUnifiedTemplateLoaded(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP unified request custom template ad loaded")
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        adHolder.ad.item = createCustomTemplateFeedItem(
            nativeCustomTemplateAd,
            adHolder
        )
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onUnifiedTemplateClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the unified custom format ID. loadDfpNativeAd adds it only when the native custom
     * template version check passes.
     */
    private fun AdLoader.Builder.addUnifiedTemplateLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "11778778",
            { nativeCustomTemplateAd ->
                onUnifiedTemplateLoaded(
                    adHolder,
                    adObservable,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel -> onUnifiedTemplateClicked(ad, clickLabel) })
    }

    /**
     * Reads the collection ID, line item, creative, filter and lang from the template, then
     * fetches the creative on an IO thread. The emission to adObservable happens later from
     * CollectionAdConsumer, and fetch errors reach it through CollectionErrorForwarder. This
     * method returns before either one.
     */
    private fun onPromotedCollectionLoaded(
        adObservable: Subject<AdManager.PendingAd>,
        adHolder: AdManager.PendingAd,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP promoted collection ad loaded")
        val mediationData = CollectionAdSource(nativeCustomTemplateAd)
        val collectionId = mediationData.collectionId()
        val lineItemId = mediationData.lineItemId()
        val creativeId = mediationData.creativeId()
        val filter = mediationData.filter()
        val lang = mediationData.lang()
        AdManager.log.d("Promoted Collection data: $collectionId [Line Item ID]: $lineItemId [Creative ID]: $creativeId [filter]: $filter [lang]: $lang")

        // Without a collection ID there is nothing to fetch. The request's subject fails at once
        // and no network call is made.
        if (collectionId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
            return
        }
        // ApiSubscriber starts the fetch. The doOnNext and doOnError stages carry the result or
        // the error into adObservable, and the consumer is given the page size and template it
        // needs to build the item.
        RxUtils.subscribeOnIo(
            AdNetworkClient.fetchCreative(
                collectionId,
                lineItemId,
                creativeId,
                filter,
                lang
            )
        )
            .doOnNext(
                CollectionAdConsumer(
                    adHolder,
                    lineItemId,
                    creativeId,
                    mediationData,
                    adObservable,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            )
            .doOnError(CollectionErrorForwarder(adObservable))
            .subscribe(ApiSubscriber())
    }

    /**
     * Click callback for the promoted collection format; it only logs the label.
     */
    private fun onPromotedCollectionClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the promoted collection format. loadDfpNativeAd adds it only when
     * enablePromotedContent is true and its version check passes.
     */
    private fun AdLoader.Builder.addPromotedCollectionLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "11863184",
            { nativeCustomTemplateAd ->
                onPromotedCollectionLoaded(
                    adObservable,
                    adHolder,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel ->
                onPromotedCollectionClicked(ad, clickLabel)
            })
    }

    /**
     * Same flow as onPromotedCollectionLoaded, but keyed by a content ID. The section ID from the
     * template is passed to fetchCreative as an extra argument.
     */
    private fun onPromotedContentLoaded(
        adObservable: Subject<AdManager.PendingAd>,
        adHolder: AdManager.PendingAd,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP promoted content ad loaded")
        val mediationData = ContentAdSource(nativeCustomTemplateAd)
        val contentId = mediationData.contentId()
        val lineItemId = mediationData.lineItemId()
        val creativeId = mediationData.creativeId()
        val sectionId = mediationData.sectionId()
        val filter = mediationData.filter()
        val lang = mediationData.lang()
        AdManager.log.d("Promoted Content data: $contentId [Line Item ID]: $lineItemId [Creative ID]: $creativeId [filter]: $filter [lang]: $lang")

        // Only a null content ID is rejected here. The storyboard path also rejects blank IDs.
        if (contentId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted content"))
            return
        }

        // The fetched creative and any error are routed through ContentAdConsumer and
        // ContentErrorForwarder, in the same way as the collection path.
        RxUtils.subscribeOnIo(
            AdNetworkClient.fetchCreative(
                contentId,
                lineItemId,
                creativeId,
                filter,
                lang,
                sectionId
            )
        )
            .doOnNext(
                ContentAdConsumer(
                    adHolder,
                    lineItemId,
                    creativeId,
                    mediationData,
                    adObservable,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            )
            .doOnError(ContentErrorForwarder(adObservable))
            .subscribe(ApiSubscriber())
    }

    private fun onPromotedContentClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the promoted content format. Like the collection loader, it is gated on
     * enablePromotedContent and on its own version setting.
     */
    private fun AdLoader.Builder.addPromotedContentLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "12094409",
            { nativeCustomTemplateAd ->
                onPromotedContentLoaded(
                    adObservable,
                    adHolder,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel ->
                onPromotedContentClicked(ad, clickLabel)
            })
    }

    /**
     * Storyboard variant. The ID comes from StoryboardAdSource, while filter and lang are read
     * straight from the template's Filter and Lang texts through nullIfBlank. Example: a Filter
     * text of "  " or "_" becomes null before the fetch.
     */
    private fun onPromotedStoryboardLoaded(
        adObservable: Subject<AdManager.PendingAd>,
        adHolder: AdManager.PendingAd,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP promoted storyboard ad loaded")
        val mediationData = StoryboardAdSource(nativeCustomTemplateAd)
        val storyboardId = mediationData.storyboardId()
        val lineItemId = mediationData.lineItemId()
        val creativeId = mediationData.creativeId()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.nullIfBlank()
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.nullIfBlank()
        AdManager.log.d("Promoted storyboard data: $storyboardId [Line Item ID]: $lineItemId [Creative ID]: $creativeId [filter]: $filter [lang]: $lang")

        // Null and blank IDs both fail the subject here, so an empty storyboard ID never reaches
        // fetchCreative.
        if (storyboardId.isNullOrBlank()) {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
            return
        }

        // The section ID argument is null for storyboards, and the trailing argument 1 is passed
        // to fetchCreative as written.
        RxUtils.subscribeOnIo(
            AdNetworkClient.fetchCreative(
                storyboardId,
                lineItemId,
                creativeId,
                filter,
                lang,
                null,
                1
            )
        )
            .doOnNext(
                StoryboardAdConsumer(
                    adHolder,
                    lineItemId,
                    creativeId,
                    mediationData,
                    adObservable,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            )
            .doOnError(StoryboardErrorForwarder(adObservable))
            .subscribe(ApiSubscriber())
    }

    private fun onPromotedStoryboardClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the storyboard format. loadDfpNativeAd adds it whenever its version setting
     * allows, without the enablePromotedContent gate that the collection and content loaders have.
     */
    private fun AdLoader.Builder.addPromotedStoryboardLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "11917292",
            { nativeCustomTemplateAd ->
                onPromotedStoryboardLoaded(
                    adObservable,
                    adHolder,
                    pageWidthDp,
                    pageHeightDp,
                    nativeCustomTemplateAd
                )
            }, { ad, clickLabel ->
                onPromotedStoryboardClicked(ad, clickLabel)
            })
    }


    /**
     * Banner callback in the unified request. It marks the ad standard and its item mraid-adx, and
     * records the size the view was actually served at. It then wraps the AdManagerAdView in a
     * FeedAdItemView bound to the section, prepares the items and emits. Example: a null adSize
     * records a single 0x0 size.
     */
    private fun onBannerLoaded(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        fromBriefing: Boolean,
        section: Section?,
        mAdView: AdManagerAdView
    ) {
        AdManager.log.d("DFP unified request banner ad loaded")
        // With no response info, the adapter name is stored as an empty string rather than null.
        adHolder.ad.mediationAdapterClassName =
            mAdView.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.type = "mraid-adx"
        val adSize = mAdView.adSize
        adHolder.ad.item.dfp_ad_sizes =
            arrayListOf(DfpAdSize(adSize?.width ?: 0, adSize?.height ?: 0))

        // The wrapper view is built from the context held by FlipboardManager. bind receives the
        // same item that prepareAdItems may wrap right after.
        val flipboardManager = FlipboardManager.instance
        val adView = FeedAdItemView(flipboardManager.context)
        adView.fromBriefing = fromBriefing
        adView.publisherAdView = mAdView
        adView.bind(null, section, adHolder.ad.item)
        adHolder.adView = adView
        prepareAdItems(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }


    /**
     * Registers banner support for each supported size, converting DfpAdSize to AdSize in list
     * order. Example: [300x250, 1x1] becomes two AdSize arguments. Default AdManagerAdViewOptions
     * are applied afterwards, and the builder is returned for chaining.
     */
    private fun AdLoader.Builder.addBannerLoader(
        supportedAdSizes: List<DfpAdSize>,
        adHolder: AdManager.PendingAd,
        section: Section?,
        adObservable: Subject<AdManager.PendingAd>,
        fromBriefing: Boolean
    ): AdLoader.Builder {
        forAdManagerAdView(
            { adManagerAdView ->
                onBannerLoaded(
                    adHolder,
                    adObservable,
                    fromBriefing,
                    section,
                    adManagerAdView
                )
            },
            *supportedAdSizes.map { AdSize(it.width, it.height) }.toTypedArray()
        )

        return withAdManagerAdViewOptions(
            AdManagerAdViewOptions.Builder().build()
        )
    }


    /**
     * Registers the native format. loadDfpNativeAd adds this loader every time it gets past its
     * native version check.
     */
    private fun AdLoader.Builder.addNativeAdLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>
    ): AdLoader.Builder {
        return forNativeAd { unifiedNativeAd ->
            onNativeAdLoaded(adHolder, adObservable, unifiedNativeAd)
        }
    }


    /**
     * The log line is built only when logging is enabled, so response info is not read just for
     * logging. The adapter name falls back to an empty string, and the item is replaced by a
     * two-level native item before the subject emits and completes.
     */
    private fun onNativeAdLoaded(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        unifiedNativeAd: NativeAd
    ) {
        AdManager.log.run {
            if (isEnabled) {
                val type = if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) {
                    "native video ad"
                } else "native ad"
                val adapter = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
                d("DFP unified request $type loaded from adapter: $adapter")
            }
        }
        adHolder.ad.mediationAdapterClassName = unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: ""
        adHolder.ad.item = createNativeAdFeedItem(unifiedNativeAd, adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Renders one targeting entry as key=value for the request log. Example: udid mapped to abc
     * gives "udid=abc".
     */
    private fun formatMapEntry(entry: Map.Entry<Any, Any>) = "${entry.key}=${entry.value}"


    /**
     * Builds the pair the feed shows. The inner native-adx item holds the ad's text and first
     * image, and the outer native-ad item refers to it and carries the ad ID. Both levels keep the
     * holder and the NativeAd. Example: ad_id 42 gives the outer ID "ad-42", while the inner ID
     * comes from the NativeAd's hashCode.
     */
    private fun createNativeAdFeedItem(
        unifiedNativeAd: NativeAd,
        adHolder: AdManager.PendingAd
    ): FeedItem {
        val contentItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${unifiedNativeAd.hashCode()}"
            type = "native-adx"

            dfpUnifiedNativeAd = unifiedNativeAd
            title = unifiedNativeAd.headline?.nullIfBlank()
            strippedExcerptText = unifiedNativeAd.body?.nullIfBlank()
            authorDisplayName = unifiedNativeAd.advertiser?.nullIfBlank()
            callToActionText = unifiedNativeAd.callToAction?.nullIfBlank()
            // Only the first image is used, and only when it has a URI. Width and height come from
            // its drawable and fall back to 0 when there is no drawable.
            unifiedNativeAd.images.firstOrNull()?.let { nativeImage ->
                nativeImage.uri?.let { uri ->
                    image = Image(originalURL = uri.toString()).apply {
                        drawable = nativeImage.drawable
                        original_width = nativeImage.drawable?.intrinsicWidth ?: 0
                        original_height = nativeImage.drawable?.intrinsicHeight ?: 0
                    }
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpUnifiedNativeAd = unifiedNativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Same two-level shape as createNativeAdFeedItem, with fields read through
     * CustomTemplateAdContent. It also sets the source URL, the brand-safety flag and an author
     * image, which gets a drawable but no recorded size.
     */
    private fun createCustomTemplateFeedItem(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        adHolder: AdManager.PendingAd
    ): FeedItem {
        val customTemplateAdContent = CustomTemplateAdContent(nativeCustomTemplateAd)
        val contentItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${nativeCustomTemplateAd.hashCode()}"
            type = "native-adx"

            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            title = customTemplateAdContent.headline()
            strippedExcerptText = customTemplateAdContent.body()
            authorDisplayName = customTemplateAdContent.advertiser()
            callToActionText = customTemplateAdContent.callToAction()
            sourceURL = customTemplateAdContent.sourceUrl()
            isBrandSafetyAd = customTemplateAdContent.isBrandSafe()
            customTemplateAdContent.image()?.let {
                image = Image(originalURL = "${it.uri}").apply {
                    drawable = it.drawable
                    original_width = it.drawable?.intrinsicWidth ?: 0
                    original_height = it.drawable?.intrinsicHeight ?: 0
                }
            }
            customTemplateAdContent.authorImage()?.let {
                authorImage = Image(originalURL = "${it.uri}").apply {
                    drawable = it.drawable
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Variant used for the line-item format. NativeAdContent supplies the text, click URL, brand
     * safety and logo, while the main image is read directly from the template's "image" asset.
     */
    private fun createGenericCustomTemplateFeedItem(
        nativeCustomTemplateAd: NativeCustomFormatAd,
        adHolder: AdManager.PendingAd
    ): FeedItem {
        val customTemplateAdContent = NativeAdContent(nativeCustomTemplateAd)
        val contentItem = FeedItem().apply {
            id = "synthetic-dfp-native-ad-${nativeCustomTemplateAd.hashCode()}"
            type = "native-adx"

            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            title = customTemplateAdContent.headline
            strippedExcerptText = customTemplateAdContent.body
            authorDisplayName = customTemplateAdContent.advertiser
            callToActionText = customTemplateAdContent.callToAction
            sourceURL = customTemplateAdContent.clickUrl
            isBrandSafetyAd = customTemplateAdContent.brandSafe
            nativeCustomTemplateAd.getImage("image")?.let {
                image = Image(originalURL = "${it.uri}").apply {
                    drawable = it.drawable
                    original_width = it.drawable?.intrinsicWidth ?: 0
                    original_height = it.drawable?.intrinsicHeight ?: 0
                }
            }
            customTemplateAdContent.logo?.let {
                authorImage = Image(originalURL = "${it.uri}").apply {
                    drawable = it.drawable
                }
            }
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            type = "native-ad"
            refersTo = contentItem
            id = "ad-${adHolder.ad.ad_id}"
            dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Wraps an already built content item in an outer native-ad item that keeps the inner item's
     * ID and custom format ad. The caret icon is hidden on the inner item, which stays reachable
     * through refersTo.
     */
    private fun createReferringFeedItem(
        item: FeedItem,
        adHolder: AdManager.PendingAd
    ): FeedItem {
        item.hideCaretIcon = true
        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = item.id
            this.adHolder = adHolder
            dfpNativeCustomTemplateAd = item.dfpNativeCustomTemplateAd
        }
    }

    /**
     * Picks, in a fixed order, the creative sizes that fit the page and that the config allows for
     * this app version. Version entries come from the briefing or regular banner map keyed by
     * "WxH". The 300-wide sizes need strictly larger page dimensions, while 360x470 accepts an
     * exact fit. Example: a 360x500 page with everything allowed gets 300x250 and 360x470, but not
     * 300x600, because 500 is not above 600.
     */
    @JvmStatic
    fun getDfpAdSizes(
        pageWidthDp: Int,
        pageHeightDp: Int,
        adQueryConfig: AdQueryConfig,
        fromBriefing: Boolean
    ): List<DfpAdSize> {
        val config = ConfigManager.getConfig()
        val adSizes =
            if (fromBriefing) config.DFPMinAppVersionBannerBriefing else config.DFPMinAppVersionBanner
        val sizes = mutableListOf<DfpAdSize>()
        if (adQueryConfig.allow300x250() &&
            pageWidthDp > 300 &&
            pageHeightDp > 250 &&
            AdHelper.isAdVersionSupported(adSizes["300x250"], fromBriefing)
        ) {
            sizes.add(DfpAdSize(300, 250))
        }
        if (adQueryConfig.allow300x600() &&
            pageWidthDp > 300 &&
            pageHeightDp > 600 &&
            AdHelper.isAdVersionSupported(adSizes["300x600"], fromBriefing)
        ) {
            sizes.add(DfpAdSize(300, 600))
        }
        if (adQueryConfig.allow360x470() &&
            pageWidthDp >= 360 &&
            pageHeightDp >= 470 &&
            AdHelper.isAdVersionSupported(adSizes["360x470"], fromBriefing)
        ) {
            sizes.add(DfpAdSize(360, 470))
        }
        // The 1x1 size has no page-size condition. Whether it is present later decides if the FSA
        // loader is registered.
        if (adQueryConfig.allow1x1() &&
            AdHelper.isAdVersionSupported(adSizes["1x1"], fromBriefing)
        ) {
            sizes.add(DfpAdSize(1, 1))
        }
        return sizes
    }

    /**
     * Native requests ask the SDK for custom controls on video content.
     */
    private fun createNativeAdOptions(): NativeAdOptions =
        NativeAdOptions.Builder()
            .setVideoOptions(
                VideoOptions.Builder()
                    .setCustomControlsRequested(true)
                    .build()
            )
            .build()


    /**
     * Starts on a computation thread with a single 0 and maps it through AdvertisingIdFetcher. It
     * then switches to IO and hands the value to AdLoadFunction, which receives every request
     * parameter and returns the observable of the loaded ad. Nothing runs until the returned
     * observable is subscribed.
     */
    private fun buildAdObservable(
        ad: Ad,
        pageWidthDp: Int,
        pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig = AdQueryConfig(),
        neighboringUrls: List<String>,
        section: Section? = null,
        useSectionUnitUId: Boolean = true,
        enableAmazonTam: Boolean = false,
        adPosition: Int = -1,
        flintWinAd: Ad? = null,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdManager.PendingAd> {
        return RxUtils.observeOnIo(
            RxUtils.subscribeOnComputation(Observable.just(0))
                .map(AdvertisingIdFetcher)
        )
            .flatMap(
                AdLoadFunction(
                    ad,
                    adPosition,
                    flintWinAd,
                    section,
                    pageWidthDp,
                    pageHeightDp,
                    adQueryConfig,
                    fromBriefing,
                    isScrolling,
                    canPlaceVideoAd,
                    brandSafetyTargetingKeys,
                    neighboringUrls,
                    useSectionUnitUId,
                    enableAmazonTam
                )
            )
    }


    /**
     * TAM is used unless the matching disable flag is set: DisableAmazonTAMBriefing for briefing
     * requests, DisableAmazonTAM otherwise.
     */
    private fun shouldUseAmazonTam(fromBriefing: Boolean) =
        if (fromBriefing) !ConfigHolder.getConfigSetting().DisableAmazonTAMBriefing else !ConfigHolder.getConfigSetting().DisableAmazonTAM


    // The loaders that AdLoadFunction picks from, one for each kind of ad.

    /** The ad-server creative sizes that fit the container; see [getDfpAdSizes]. */
    internal fun prepareDfpAdSizes(containerWidth: Int, containerHeight: Int, adQueryConfig: AdQueryConfig, fromBriefing: Boolean): List<DfpAdSize> =
        getDfpAdSizes(containerWidth, containerHeight, adQueryConfig, fromBriefing)

    /** An MRAID banner served by the ad server; see [loadDfpBannerAd]. */
    internal fun prepareMraidAd(
        pendingAd: AdManager.PendingAd,
        section: Section?,
        fromBriefing: Boolean,
        neighboringUrls: List<String>,
        adSizes: List<DfpAdSize>,
        customParams: Map<String, Any>
    ): Observable<AdManager.PendingAd> = loadDfpBannerAd(pendingAd, section, fromBriefing, neighboringUrls, adSizes, customParams)

    /** A native ad served by the ad server; see [loadDfpNativeAd]. */
    internal fun prepareNativeAd(
        pendingAd: AdManager.PendingAd,
        section: Section?,
        fromBriefing: Boolean,
        containerWidth: Int,
        containerHeight: Int,
        neighboringUrls: List<String>,
        adSizes: List<DfpAdSize>?,
        customParams: Map<String, Any>?,
        enablePromotedContent: Boolean,
        flintWinAd: Ad?
    ): Observable<AdManager.PendingAd> = loadDfpNativeAd(
        pendingAd, section, fromBriefing, containerWidth, containerHeight, neighboringUrls, adSizes, customParams, enablePromotedContent, flintWinAd
    )

    /**
     * A flint ad that redirects to the ad server: native and banner formats in one request, with
     * [flintWinAd] served when the ad server has nothing; see [loadDfpNativeAd].
     */
    internal fun prepareDfpAd(
        pendingAd: AdManager.PendingAd,
        section: Section?,
        fromBriefing: Boolean,
        containerWidth: Int,
        containerHeight: Int,
        neighboringUrls: List<String>,
        adSizes: List<DfpAdSize>?,
        customParams: Map<String, Any>?,
        enablePromotedContent: Boolean,
        flintWinAd: Ad?,
        canOverrideDfpUnitId: Boolean
    ): Observable<AdManager.PendingAd> = loadDfpNativeAd(
        pendingAd, section, fromBriefing, containerWidth, containerHeight, neighboringUrls, adSizes, customParams,
        enablePromotedContent, flintWinAd, canOverrideDfpUnitId
    )

    /** A direct-sold ad needs no request: only its items are made ready to show. */
    internal fun prepareBasicAd(pendingAd: AdManager.PendingAd) = prepareAdItems(pendingAd)

    /** The Amazon TAM bid, as custom targeting for the ad-server request. */
    internal fun requestTamTargeting(): Observable<Map<String, Any>> = createAmazonBidObservable()

    /**
     * Observable.create makes this cold, so each subscription sends a fresh bid request.
     * AmazonTamCallback receives the emitter and uses it to deliver the outcome.
     */
    @JvmStatic
    fun createAmazonBidObservable(): Observable<Map<String, Any>> {
        return Observable.create { requestAmazonBid(it) }
    }

    /**
     * Builds a request for the Google Ad Manager network with one 300x250 size. The US privacy
     * string is added as custom targeting only when one is available.
     */
    private fun requestAmazonBid(observableEmitter: ObservableEmitter<Map<String, Any>>) {
        val dtbAdNetworkInfo = DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER)
        val adRequest = DTBAdRequest(dtbAdNetworkInfo)
        UsPrivacy.usPrivacyString()?.let {
            adRequest.putCustomTarget("us_privacy", it)
        }
        // The slot key switches on TV devices. DTBAdSize receives this string exactly as written.
        var slot = "AMAZON_TAM_SLOT_UUID"
        if (FlipboardManager.instance.isTvDevice) {
            slot = "AMAZON_TAM_SLOT_UUID_ALT"
        }
        adRequest.setSizes(DTBAdSize(300, 250, slot))
        adRequest.loadAd(AmazonTamCallback(observableEmitter))
    }


    // Attaches the holder to the ad's item(s) and wraps plain content items in a referring ad item
    internal fun prepareAdItems(adHolder: AdManager.PendingAd) {
        // A null item leaves the holder untouched. A group item gets the holder on itself and on
        // every child. Video, MRAID and MRAID-AdX items stay as they are, and any other item is
        // replaced by a referring native-ad wrapper.
        adHolder.ad.item?.let { feedItem ->
            feedItem.adHolder = adHolder
            if (feedItem.isGroup) {
                feedItem.items?.forEach { it.adHolder = adHolder }
            } else if (!feedItem.isVideoAd && !feedItem.isMraidAd && !feedItem.isMraidAdx) {
                adHolder.ad.item = createReferringFeedItem(feedItem, adHolder)
            }
        }
    }

    /**
     * FSA callback. It turns the request's item into a 1x1 mraid item whose script is the Celtra
     * tag from the template, sets the ad type and line item, then prepares and emits.
     */
    private fun onFsaTemplateLoaded(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        AdManager.log.d("DFP unified request FSA custom template ad loaded")
        val celtraAdInfo = CeltraAdInfo(nativeCustomTemplateAd)
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.nullIfBlank()
        adHolder.ad.apply {
            ad_type = "standard"
            this.lineItemId = lineItemId
            item.apply {
                dfpNativeCustomTemplateAd = nativeCustomTemplateAd
                script = celtraAdInfo.celtraTag
                isBrandSafetyAd = celtraAdInfo.brandSafe
                type = "mraid"
                size = flipboard.model.ads.AdSize(1, 1)
            }
        }
        prepareAdItems(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onFsaTemplateClicked(ad: NativeCustomFormatAd, clickLabel: String) {
        AdManager.log.d("DFP tap on custom template, label: $clickLabel")
    }

    /**
     * Registers the FSA format. loadDfpNativeAd adds it only when the requested sizes include 1x1
     * and the FSA version check passes.
     */
    private fun AdLoader.Builder.addFsaTemplateLoader(
        adHolder: AdManager.PendingAd,
        adObservable: Subject<AdManager.PendingAd>
    ): AdLoader.Builder {
        return forCustomFormatAd(
            "11865507",
            { nativeCustomTemplateAd ->
                onFsaTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
            },
            { ad, clickLabel ->
                onFsaTemplateClicked(ad, clickLabel)
            }
        )
    }

    /**
     * Assembles the ad-server request from targeting pairs and URLs. A Collection value becomes
     * multi-value targeting of its elements' strings, and any other value uses its toString. A
     * String "udid" entry is also sent as the publisher provided ID. Example: {pos=[1, 2],
     * udid=abc} adds pos with "1" and "2", udid "abc", and PPID "abc".
     */
    fun buildAdRequest(
        contentUrl: String?,
        neighboringContentUrls: List<String>?,
        targetingKeyValues: Map<String, Any>?
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        // A null map is treated as empty, so no targeting is added and no PPID is set.
        val targetingKeyValues = targetingKeyValues ?: mapOf()
        targetingKeyValues.forEach { (key, value) ->
            if (value is Collection<*>) {
                builder.addCustomTargeting(key, value.map { it.toString() })
            } else {
                builder.addCustomTargeting(key, value.toString())
            }
        }
        (targetingKeyValues["udid"] as? String)?.let { builder.setPublisherProvidedId(it) }
        AdManager.log.d("DFP request info: Targeting key/values: ${targetingKeyValues.entries.joinToString(
            transform = { formatMapEntry(it) })}")
        AdManager.log.debug("[GAM Request] Content URL: $contentUrl")
        // A content URL longer than 512 characters is dropped, not shortened. Both callers in this
        // object pass null.
        val validContentUrl =
            contentUrl?.takeUnless { it.length > 512 }
        validContentUrl?.let { builder.setContentUrl(it) }
        AdManager.log.debug("[GAM Request] Neighboring content URLs: ${neighboringContentUrls?.joinToString(separator= ", ")}")
        // Neighboring URLs are passed on as given, including an empty list.
        neighboringContentUrls?.let { builder.setNeighboringContentUrls(it) }
        return builder.build()
    }


    /**
     * Builds a dfp_redirect native ad for the given unit ID and loads it outside the briefing.
     * Video is allowed, scrolling is off, and no section unit ID, Amazon TAM or ad position is
     * used.
     */
    fun createPlaceholderAdObservable(
        section: Section?,
        dfpUnitId: String,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): Observable<AdManager.PendingAd> {
        val ad = Ad().apply {
            ad_type = "native"
            sub_type = "dfp_redirect"
            item = FeedItem("dfp-redirect").apply {
                dfp_unit_id = dfpUnitId
            }
        }
        return buildAdObservable(
            ad,
            pageWidthDp,
            pageHeightDp,
            false,
            true,
            false,
            neighboringUrls = emptyList<String>(),
            section = section,
            useSectionUnitUId = false,
            enableAmazonTam = false,
            adPosition = -1
        )
    }

    /**
     * Loads a banner-only ad through an AdManagerAdView and reports it on a serialized
     * PublishSubject, bounded by the configured timeout. On this path a set unit ID override
     * always replaces the item's unit ID.
     */
    @JvmStatic
    fun loadDfpBannerAd(
        adHolder: AdManager.PendingAd,
        section: Section?,
        fromBriefing: Boolean,
        neighboringUrls: List<String>,
        supportedAdSizes: List<DfpAdSize>?,
        targetingKeyValues: Map<String, Any>?
    ): Observable<AdManager.PendingAd> {
        app.math.DisplayUtils.isUiThread("NativeAdHelper:handleDfpMraidAd")
        AdManager.log.d("[ Loading DFP banner ad... ]")
        AdUnitOverrides.getUnitIdOverride2()?.let {
            adHolder.ad.item.dfp_unit_id = it
        }
        AdManager.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString(transform = {"${it.width}x${it.height}"})}")
        // The subject is serialized, so SDK callbacks from any thread reach subscribers one at a
        // time. As a PublishSubject, it delivers only to subscribers that are attached when an
        // event is sent.
        val adObservable = PublishSubject.create<AdManager.PendingAd>().toSerialized()
        // With no sizes there is nothing to request. The exception is logged and sent only if a
        // subscriber is already attached.
        if (supportedAdSizes.isNullOrEmpty()) {
            val e = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.logException(e)
            if (adObservable.hasObservers()) {
                adObservable.onError(e)
            }
        } else {
            // The view keeps its default unit ID when the item has none, and it offers every
            // supported size in order.
            val mAdView = AdManagerAdView(FlipboardManager.instance.context).apply {
                adHolder.ad.item.dfp_unit_id?.let { adUnitId = it }
                setAdSizes(*supportedAdSizes.map { AdSize(it.width, it.height) }.toTypedArray())
            }
            // Loading time is added to the ad's running total on both success and failure,
            // measured from just before the listener is set.
            val startTime = System.currentTimeMillis()
            mAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCodeInt = adError.code
                    AdManager.log.d("DFP banner ad failed to load ($errorCodeInt)")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP Ad failed to load, error code $errorCodeInt"))
                    }
                }

                // On success, the same steps as onBannerLoaded run, with the served size read from
                // the view. A null size records 0x0.
                override fun onAdLoaded() {
                    AdManager.log.d("DFP banner ad loaded, ad size: ${mAdView.adSize}")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    adHolder.ad.mediationAdapterClassName =
                        mAdView.responseInfo?.mediationAdapterClassName ?: ""
                    val adSize = mAdView.adSize
                    adHolder.ad.item.apply {
                        dfp_ad_sizes =
                            arrayListOf(DfpAdSize(adSize?.width ?: 0, adSize?.height ?: 0))
                    }
                    adHolder.ad.apply {
                        ad_type = "standard"
                        item.type = "mraid-adx"
                    }
                    val adView = FeedAdItemView(FlipboardManager.instance.context).apply {
                        this.fromBriefing = fromBriefing
                        publisherAdView = mAdView
                        bind(null, section, adHolder.ad.item)
                    }
                    adHolder.adView = adView
                    prepareAdItems(adHolder)
                    adObservable.onNext(adHolder)
                    adObservable.onComplete()
                }

                // Opening the ad logs a click with the item's click tracking URLs and flint ad,
                // when the item is not null.
                override fun onAdOpened() {
                    super.onAdOpened()
                    adHolder.ad.item?.let {
                        AdManager.logAdClick(it.clickTrackingUrls, it.flintAd)
                    }
                }
            }
            mAdView.loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))
        }
        // If nothing is emitted within this many seconds, the returned observable fails with
        // TimeoutException, which is reported and then passed on to the caller. Example: a setting
        // of 10 ends a silent request after 10 seconds.
        val dfpMraidAdsTimeoutSeconds = ConfigManager.getConfig().dfpMraidAdsTimeoutSeconds
        return adObservable
            .timeout(dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .doOnError {
                if (it is TimeoutException) {
                    CrashReporter.logException(it, "DFP request timed out after $dfpMraidAdsTimeoutSeconds seconds")
                }
            }
    }


    /**
     * Runs one ad-server request for the first dfp_redirect ad. The first non-redirect ad serves
     * as the flint backup on failure. Without a redirect ad, a fresh no-ad Ad is requested
     * instead. Any error, timeout included, becomes a PendingAd of the list's last ad marked
     * no-ad, delivered on the main thread. An empty list throws at that point.
     */
    @JvmStatic
    fun loadAdWithFallback(
        ads: List<Ad>,
        pageWidthDp: Int,
        pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Observable<AdManager.PendingAd> {
        // Example: [flint A, redirect B, flint C] gives flintWinAd A and redirectAd B. [flint A]
        // gives flintWinAd A and a placeholder no-ad redirect.
        val flintWinAd = ads.firstOrNull { it.sub_type != "dfp_redirect" }
        val redirectAd = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply { ad_type = "no-ad" }
        val toObservable = buildAdObservable(
            redirectAd,
            pageWidthDp,
            pageHeightDp,
            fromBriefing,
            canPlaceVideoAd,
            isScrolling,
            adQueryConfig,
            neighboringUrls,
            section,
            true,
            shouldUseAmazonTam(fromBriefing),
            adPosition,
            flintWinAd,
            brandSafetyTargetingKeys
        )
            .onErrorReturn {
                // The last ad object itself is set to no-ad, so the caller's list sees the change
                // too.
                ads.last().apply {
                    ad_type = "no-ad"
                }.let {
                    AdManager.PendingAd(it)
                }
            }
        return RxUtils.observeOnMain(toObservable)

    }

    /**
     * Requests the ads in order, each one a fallback for the one before, all with the same page,
     * TAM and targeting settings. The list must not be empty, since ads[0] is read first. If every
     * request fails, the last ad is marked no-ad and returned as a PendingAd on the main thread.
     */
    @JvmStatic
    fun loadAds(
        ads: List<Ad>,
        pageWidthDp: Int,
        pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdQueryConfig,
        neighboringUrls: List<String>,
        section: Section? = null,
        adPosition: Int = -1,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdManager.PendingAd> {
        // The TAM choice is made once and shared by every request in the chain.
        val useAmazonTam = shouldUseAmazonTam(fromBriefing);
        var adObservable = buildAdObservable(
            ads[0],
            pageWidthDp,
            pageHeightDp,
            fromBriefing,
            canPlaceVideoAd,
            isScrolling,
            adQueryConfig,
            neighboringUrls,
            section,
            true,
            useAmazonTam,
            adPosition,
            null,
            brandSafetyTargetingKeys
        )
        // With a single ad this range is empty and no fallback is chained.
        for (i in 1..<ads.size) {
            val fallbackObservable = buildAdObservable(
                ads[i],
                pageWidthDp,
                pageHeightDp,
                fromBriefing,
                canPlaceVideoAd,
                isScrolling,
                adQueryConfig,
                neighboringUrls,
                section,
                true,
                useAmazonTam,
                adPosition,
                null,
                brandSafetyTargetingKeys
            )
            // Each step wraps the chain so far. For [A, B, C] the result is (A, else B), else C. A
            // later observable is subscribed only after all earlier ones have failed.
            adObservable = adObservable.onErrorResumeNext { throwable: Throwable -> fallbackObservable }
        }
        return RxUtils.observeOnMain(
            adObservable.onErrorReturn {
                ads.last().apply {
                    ad_type = "no-ad"
                }.let {
                    AdManager.PendingAd(it)
                }
            }
        )
    }

    /**
     * Sends one unified request that can come back as a native ad, one of several custom formats,
     * or a banner, through one AdLoader and a shared subject. The loader that matches the response
     * fills the PendingAd and completes the subject. On failure, a given flint ad is served
     * instead of an error.
     */
    @JvmStatic
    fun loadDfpNativeAd(
        adHolder: AdManager.PendingAd,
        section: Section?,
        fromBriefing: Boolean,
        pageWidthDp: Int,
        pageHeightDp: Int,
        neighboringUrls: List<String>,
        supportedAdSizes: List<DfpAdSize>? = null,
        targetingKeyValues: Map<String, Any>? = null,
        enablePromotedContent: Boolean = false,
        flintWinAd: Ad? = null,
        canOverrideDfpUnitId: Boolean = true
    ): Observable<AdManager.PendingAd> {
        // Native support is checked against the briefing or regular minimum version. If it fails,
        // no AdLoader is built and the request goes to loadDfpBannerAd with the same sizes and
        // targeting.
        val config = ConfigManager.getConfig()
        val minAppVersionNativeAds = if (fromBriefing) {
            config.DFPMinAppVersionNativeBriefing
        } else {
            config.DFPMinAppVersionNative
        }
        if (!AdHelper.isAdVersionSupported(minAppVersionNativeAds, fromBriefing)) {
            return loadDfpBannerAd(
                adHolder,
                section,
                fromBriefing,
                neighboringUrls,
                supportedAdSizes,
                targetingKeyValues
            )
        }
        AdManager.log.d("[ Loading DFP ad using native + banner unified request ... ]")
        val adObservable = PublishSubject.create<AdManager.PendingAd>().toSerialized()

        // The unit ID override applies only when canOverrideDfpUnitId is true. prepareDfpAd passes
        // its caller's choice, and other callers use the default of true.
        if (canOverrideDfpUnitId) {
            AdUnitOverrides.getUnitIdOverride2()?.let {
                adHolder.ad.item.dfp_unit_id = it
            }
        }
        AdManager.log.d("DFP request info: Unit ID: ${adHolder.ad.item.dfp_unit_id}, Banner ad sizes: ${supportedAdSizes?.joinToString(transform = { "${it.width}x${it.height}" })}")

        // The item must carry a unit ID by this point, because the !! assertion throws on null.
        val builder = AdLoader.Builder(
            FlipboardManager.instance.context,
            adHolder.ad.item.dfp_unit_id!!
        )
            .withNativeAdOptions(createNativeAdOptions())
            .apply {
                // Loaders are added in a fixed order, each behind its own version check read from
                // the current config. The native loader has no check.
                addNativeAdLoader(
                    adHolder,
                    adObservable
                )
                if (AdHelper.isAdVersionSupported(
                        if (fromBriefing) {
                            ConfigManager.getConfig().DFPMinAppVersionNativeCustomTemplateBriefing
                        } else {
                            ConfigManager.getConfig().DFPMinAppVersionNativeCustomTemplate
                        },
                        fromBriefing
                    )
                ) {
                    addUnifiedTemplateLoader(adHolder, adObservable)
                }
                if (AdHelper.isAdVersionSupported(
                        if (fromBriefing) {
                            ConfigManager.getConfig().DFPMinAppVersionLegacyVideoCustomTemplateBriefing
                        } else {
                            ConfigManager.getConfig().DFPMinAppVersionLegacyVideoCustomTemplate
                        },
                        fromBriefing
                    )
                ) {
                    addLineItemTemplateLoader(adHolder, adObservable)
                }

                // This check passes false as the briefing flag, so briefing and regular requests
                // get the same answer.
                if (AdHelper.isAdVersionSupported(
                        ConfigManager.getConfig().DFPMinAppVersionPromotedStoryboardCustomTemplate,
                        false
                    )
                ) {
                    addPromotedStoryboardLoader(
                        adHolder,
                        adObservable,
                        pageWidthDp,
                        pageHeightDp
                    )
                }

                val promotedCollectionMinAppVersion =
                    ConfigManager.getConfig().DFPMinAppVersionPromotedCollectionCustomTemplate
                // The promoted collection and promoted content loaders both need
                // enablePromotedContent. When it is false, neither template is requested.
                if (enablePromotedContent && AdHelper.isAdVersionSupported(
                        promotedCollectionMinAppVersion,
                        fromBriefing
                    )
                ) {
                    addPromotedCollectionLoader(
                        adHolder,
                        adObservable,
                        pageWidthDp,
                        pageHeightDp
                    )
                }
                if (enablePromotedContent && AdHelper.isAdVersionSupported(
                        ConfigManager.getConfig().DFPMinAppVersionPromotedContentCustomTemplate,
                        fromBriefing
                    )
                ) {
                    addPromotedContentLoader(
                        adHolder,
                        adObservable,
                        pageWidthDp,
                        pageHeightDp
                    )
                }
                val fsaMinAppVersion = ConfigManager.getConfig().DFPMinAppVersionFSACustomTemplate
                // FSA is registered only when a 1x1 size was requested. Example: sizes [300x250]
                // skip it, and [300x250, 1x1] include it if the version check passes.
                if (supportedAdSizes?.firstOrNull { it.width == 1 && it.height == 1 } != null &&
                    AdHelper.isAdVersionSupported(fsaMinAppVersion, fromBriefing)
                ) {
                    addFsaTemplateLoader(
                        adHolder,
                        adObservable
                    )
                }
                // The flint format is registered only when a backup ad was given, and its response
                // is tied to that flint ad.
                flintWinAd?.let {
                    addFlintTemplateLoader(
                        adObservable,
                        flintWinAd
                    )
                }

                // The banner loader is only registered when banner sizes were given
                supportedAdSizes?.let {
                    addBannerLoader(
                        supportedAdSizes,
                        adHolder,
                        section,
                        adObservable,
                        fromBriefing
                    )
                }
            }
        // Timing starts before the listener is attached and the request is sent. Each callback
        // adds its share to the ad's running loadingTime.
        val startTime = System.currentTimeMillis()
        builder.withAdListener(object : AdListener() {
                override fun onAdImpression() {
                }

                // On a successful load, a given flint ad gets the same time added and is kept on
                // the holder as flintBackupAd.
                override fun onAdLoaded() {
                    val loadingTime = System.currentTimeMillis() - startTime
                    adHolder.ad.loadingTime += loadingTime
                    if (flintWinAd != null) {
                        flintWinAd.loadingTime += loadingTime
                        adHolder.flintBackupAd = flintWinAd
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCodeInt = adError.code
                    AdManager.log.d("DFP ad request failed to load, error code ($errorCodeInt)")
                    adHolder.ad.loadingTime += System.currentTimeMillis() - startTime
                    // The flint ad is served only while a subscriber is attached, and it gets its
                    // own prepared PendingAd. On a no-fill error, its impression reason is
                    // "GAM_nofill_" followed by its flcpm.
                    if (adObservable.hasObservers()) {
                        if (flintWinAd != null) {
                            AdManager.log.d("We serve Flint ad instead")
                            // This local holder wraps the flint ad and hides the request's
                            // adHolder inside this block.
                            val adHolder = AdManager.PendingAd(flintWinAd)
                            prepareAdItems(adHolder)
                            if (errorCodeInt == AdRequest.ERROR_CODE_NO_FILL) {
                                flintWinAd.impressionReason = "GAM_nofill_${flintWinAd.flcpm}"
                            }
                            adObservable.onNext(adHolder)
                            adObservable.onComplete()
                            return
                        }
                        // Without a flint ad, the failure reaches the subscriber as an IOException
                        // carrying the SDK error code.
                        if (adObservable.hasObservers()) {
                            adObservable.onError(
                                IOException(
                                    "DFP ad request failed to load, error code ($errorCodeInt)"
                                )
                            )
                        }
                    }
                }

                // Clicks are logged with the request ad's click tracking URLs and the ad itself.
                override fun onAdOpened() {
                    adHolder.ad.apply {
                        AdManager.logAdClick(click_tracking_urls, this)
                    }
                }
            })
            .build()
        // The listener was set on this same builder above, so this loader reports through it. The
        // request carries no content URL.
        builder.build().loadAd(buildAdRequest(null, neighboringUrls, targetingKeyValues))
        // Same timeout and reporting as the banner path. The timeout also covers the asynchronous
        // fetch that the promoted loaders start after their template arrives.
        val dfpMraidAdsTimeoutSeconds = ConfigManager.getConfig().dfpMraidAdsTimeoutSeconds
        return adObservable
            .timeout(dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .doOnError {
                if (it is TimeoutException) {
                    CrashReporter.logException(it, "DFP request timed out after $dfpMraidAdsTimeoutSeconds seconds")
                }
            }
    }

    /**
     * Treats blank strings and a lone underscore as missing. Example: " " and "_" give null, while
     * "abc" stays "abc".
     */
    internal fun String.nullIfBlank(): String? {
        return this.takeUnless { it.isBlank() || it == "_" }
    }
}
