/*
 * Decides whether an item's image may fill its parent. The item must not be nsfw and the image
 * must have dimensions. Scaled 2.5 times, the image must reach both parent sides, and its aspect
 * ratio must be within the configured difference of the parent's.
 */
package app.ads2

import com.flipboard.data.models.ValidImage
import app.feed.data.FeedItem2
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import kotlin.math.abs

object FullBleedChecker {
    fun isFullBleed(item: FeedItem2<FeedItem>, image: ValidImage?, parentWidth: Int, parentHeight: Int): Boolean {
        val scale = 2.5f
        // For a 1000×1600 parent, the image needs width ≥ 400 and height ≥ 640, and its ratio must
        // be near 0.625.
        return item.payload.nsfw <= 0 && image != null &&
                image.hasDimensions() &&
                !((image.width() * scale) < parentWidth) &&
                !((image.height() * scale) < parentHeight) &&
                // Only images whose aspect ratio is close to the parent's are full bleed
                abs(image.aspectRatio() - (parentWidth.toFloat() / parentHeight)) < ConfigManager.config.imageMaxFullBleedRatioDifference
    }
}
