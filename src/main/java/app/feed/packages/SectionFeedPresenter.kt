package app.feed.packages

import ads.reporting.BrandSafetyTargetingKeys
import flipboard.model.FeedItem
import flipboard.service.AdManager
import java.util.TreeMap

/**
 * What a section's feed page offers the helpers that work on its feed (the ad manager, the
 * similar-article and muted-source handlers), reached through the bound references
 * ([PlacedAdsGetter], [PlaceAdFunction], [NeighboringUrlsGetter], [BrandSafetyKeysGetter],
 * [SimilarArticleFunction], [MutedSourcesFunction]).
 */
internal interface SectionFeedPresenter {
    /** The ads placed in the feed, by adapter position. */
    fun getPlacedAds(): TreeMap<Int, AdManager.PendingAd>

    /** Places a loaded ad in the feed, if a spot for it can be found. */
    fun tryToPlaceAd(adHolder: AdManager.PendingAd)

    /** The URLs of the items around the reader's position, sent along with ad requests. */
    fun getNeighboringUrls(): List<String>

    /** The brand-safety targeting keys of the items around the reader's position. */
    fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys

    /** Inserts an article similar to [item] below it, when the feed has one. */
    fun tryInsertSimilarArticle(item: FeedItem)

    /** The reader muted or unmuted sources: the feed drops or restores their items. */
    fun notifyMutedSourcesChanged()
}
