/*
 * Turns a fetched feed stream into a promoted-content ad: the first post or video item gets the ad
 * source's fields and any missing image dimensions, then becomes the pending ad's item. The result
 * is pushed into the emitter subject. When the source names a section, a companion placeholder ad
 * is loaded before the pending ad is emitted and the subject completed. A failed companion load,
 * or a stream with no post or video, ends the subject with an error instead.
 */
package app.ads2

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import android.util.Log
import app.ads.ContentAdSource
import app.math.RxUtils
import app.rx.ApiSubscriber
import app.util.valueOrDefault
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.service.AdManager
import flipboard.util.FlipLog

class ContentAdConsumer internal constructor(private val pendingAd: AdManager.PendingAd, private val lineItemId: String, private val creativeId: String, private val contentAd: ContentAdSource, private val emitter: io.reactivex.rxjava3.subjects.Subject<AdManager.PendingAd>, private val width: Int, private val height: Int, private val dfpNativeAd: NativeCustomFormatAd?) : io.reactivex.rxjava3.functions.Consumer<FeedItemStream> {
    public override fun accept(feedItemStream: FeedItemStream) {
        var post: FeedItem? = null
        val stream = feedItemStream.stream
        if (stream != null) {
            for (feedItem in stream) {
                // The first non-null post or video wins; later candidates are ignored.
                if (feedItem != null && (feedItem.isPost || feedItem.isVideo)) {
                    post = feedItem
                    break
                }
            }
        }
        if (post != null) {
            val ad = pendingAd.ad
            post.dfpNativeCustomTemplateAd = dfpNativeAd
            post.advertiserName = contentAd.advertiserName()
            val presentedBy = contentAd.presentedBy()
            // A presentedBy value that passes the toHttpUrlOrNull check is stored as the author URL,
            // otherwise as a username on the "flipboard" service.
            if (presentedBy != null && presentedBy.toHttpUrlOrNull() != null) {
                post.authorURL = contentAd.presentedBy()
            } else {
                post.authorUsername = contentAd.presentedBy()
                post.service = "flipboard"
            }
            post.isBrandSafetyAd = contentAd.brandSafetyAd

            // Fill in missing image dimensions from the item's own size
            val image = post.availableImage
            if (image != null) {
                // Both sides are replaced when either is 0: an 800x0 image on a 640x360 post
                // becomes 640x360.
                if (image.original_width == 0 || image.original_height == 0) {
                    image.original_width = valueOrDefault(post.width, 0)
                    image.original_height = valueOrDefault(post.height, 0)
                }
            }

            ad.item = post
            pendingAd.apply {
                ad.lineItemId = lineItemId
                ad.creativeId = creativeId
                // Here the item is linked back to its PendingAd through adHolder; prepareAdItems
                // is not called for content ads.
                ad.item.adHolder = this
            }

            val sectionId = contentAd.sectionId()
            // No section id means no companion to wait for, so the ad is emitted and the stream
            // completed at once.
            if (sectionId == null) {
                emitter.onNext(pendingAd)
                emitter.onComplete()
                return
            }
            // subscribe starts the load; the doOnSuccess and doOnError callbacks, not the returned
            // value, deliver the outcome to the emitter.
            RxUtils.toSingle(NativeAdHelper.createPlaceholderAdObservable(null, sectionId.toString(), width, height))
                    .doOnSuccess { dfp_companion_ad ->
                        pendingAd.ad.dfp_companion_ad = dfp_companion_ad
                        emitter.onNext(pendingAd)
                        emitter.onComplete()
                    }
                    .doOnError { t ->
                        val log = AdManager.log
                        if (log.isEnabled()) {
                            // Log tag: FlipLog.tag alone for the default log, otherwise
                            // FlipLog.tag + ": " + the log's name.
                            Log.d(if (log == FlipLog.defaultLog) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                    "promoted content FSA failed to load, dropping promoted content")
                        }
                        emitter.onError(t)
                    }
                    .toObservable().subscribe(ApiSubscriber())
        } else {
            emitter.onError(IllegalStateException("no content is returned"));
        }
    }
}
