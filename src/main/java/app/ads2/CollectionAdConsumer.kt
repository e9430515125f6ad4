/*
 * Turns a fetched feed stream into a promoted-collection ad: the first group item with child items
 * gets the ad source's fields and becomes the pending ad's item, and the outcome goes into the
 * emitter subject rather than being returned. When the source names a section, a companion
 * placeholder ad is loaded first and the pending ad is emitted only after it arrives. A failed
 * companion load, or a stream with no such group, ends the subject with an error.
 */
package app.ads2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.util.Log
import app.ads.CollectionAdSource
import app.math.RxUtils
import app.rx.ApiSubscriber
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItem
import flipboard.model.FeedItemRenderHints
import flipboard.model.FeedItemStream
import flipboard.model.Image
import flipboard.service.AdManager
import flipboard.util.FlipLog

class CollectionAdConsumer internal constructor(private val pendingAd: AdManager.PendingAd, private val lineItemId: String, private val creativeId: String, private val collectionAd: CollectionAdSource, private val emmiter: io.reactivex.rxjava3.subjects.Subject<AdManager.PendingAd>, private val width: Int, private val height: Int, private val dfpNativeAd: NativeCustomFormatAd?) : io.reactivex.rxjava3.functions.Consumer<FeedItemStream> {
    public override fun accept(feedItemStream: FeedItemStream) {
        var collection: FeedItem? = null
        val stream = feedItemStream.stream
        if (stream != null) {
            for (item in stream) {
                // Only the first matching group is used; null items and groups whose items are
                // empty are skipped.
                if (item != null && item.isGroup && RxUtils.isNotEmpty(item.items)) {
                    collection = item
                    break
                }
            }
        }
        if (collection != null) {
            val ad = pendingAd.ad

            collection.dfpNativeCustomTemplateAd = dfpNativeAd

            collection.advertiserName = collectionAd.advertiserName()
            collection.presentedBy = collectionAd.presentedBy()
            val authorName = collectionAd.authorName()
            // When the author name passes the toHttpUrlOrNull check it is stored as a URL, otherwise as a
            // username with the service fixed to "flipboard".
            if (authorName != null && authorName.toHttpUrlOrNull() != null) {
                collection.authorURL = collectionAd.authorName()
            } else {
                collection.authorUsername = collectionAd.authorName()
                collection.service = "flipboard"
            }
            collection.isBrandSafetyAd = collectionAd.brandSafetyAd
            val headerImageUrl = collectionAd.image()?.uri?.toString()
            if (headerImageUrl != null) {
                // Existing render hints are kept and only their header image replaced; a new hints
                // object is made when none exist, and it is assigned back so it is stored.
                val renderHints = collection.getGroupRenderHints() ?: FeedItemRenderHints()
                val image = Image(originalURL = headerImageUrl)
                renderHints.headerImage = image
                collection.groupRenderHints = renderHints
            }

            ad.item = collection
            pendingAd.apply {
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
                // The franchise fields copy the chosen collection's remoteid and type, so they
                // match the group set as the ad's item.
                ad.franchiseId = collection.remoteid
                ad.franchiseType = collection.type
            }

            NativeAdHelper.prepareAdItems(pendingAd)

            val sectionId = collectionAd.sectionId()
            // Without a section id there is no companion to wait for, so the ad is emitted and the
            // subject completed right away.
            if (sectionId == null) {
                emmiter.onNext(pendingAd)
                emmiter.onComplete()
                return
            }
            // Nothing loads until the subscribe below; the doOnSuccess and doOnError callbacks,
            // not the returned value, deliver the outcome to the emitter.
            RxUtils.toSingle(NativeAdHelper.createPlaceholderAdObservable(null, sectionId.toString(), width, height))
                    .doOnSuccess { dfp_companion_ad ->
                        pendingAd.ad.dfp_companion_ad = dfp_companion_ad
                        emmiter.onNext(pendingAd)
                        emmiter.onComplete()
                    }
                    .doOnError { t ->
                        val log = AdManager.log
                        if (log.isEnabled()) {
                            // Tag is FlipLog.tag for the default log, else FlipLog.tag plus ": "
                            // and the log's name.
                            Log.d(if (log == FlipLog.defaultLog) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                    "promoted collection FSA failed to load, dropping promoted collection")
                        }
                        emmiter.onError(t)
                    }
                    .toObservable().subscribe(ApiSubscriber())
        } else {
            emmiter.onError(IllegalStateException("no collection is returned"));
        }
    }
}
