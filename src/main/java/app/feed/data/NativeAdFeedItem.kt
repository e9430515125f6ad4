/*
 * Wraps a link item as a "native-ad" item, reusing its core and URLs and adding ad click data.
 */
package app.feed.data

class NativeAdFeedItem<T, out R>(
    val item: LinkItem<T>,
    val flintAd: R,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : LinkItem<T>(
    displayType = "native-ad",
    core = item.core,
    sourceUrl = item.sourceUrl,
    openUrl = item.openUrl,
    linkId = null,
)
