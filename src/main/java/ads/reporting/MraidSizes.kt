/*
 * Size tests for MRAID ads. All of them use one private check, which reads the size from a
 * different field depending on how the item was served.
 */
package ads.reporting

import flipboard.model.Ad

/**
 * Whether this ad is an MRAID ad served at [width] x [height]: an ad-server (mraid-adx) item by
 * the first size the ad server answered, a direct MRAID item by its own size.
 */
private fun Ad.isMraidOfSize(width: Int, height: Int): Boolean {
    val adItem = item ?: return false
    // The ad-server case is tested first, so an item flagged both ways is judged by dfp_ad_sizes
    // alone. A null or empty list means no match.
    if (adItem.isMraidAdx) {
        val servedSize = adItem.dfp_ad_sizes?.firstOrNull() ?: return false
        return servedSize.width == width && servedSize.height == height
    }
    if (adItem.isMraidAd) {
        val size = adItem.size ?: return false
        return size.width == width && size.height == height
    }
    return false
}

fun Ad.isMraid300x250(): Boolean = isMraidOfSize(300, 250)

fun Ad.isMraid300x600(): Boolean = isMraidOfSize(300, 600)

fun Ad.isMraid360x470(): Boolean = isMraidOfSize(360, 470)
