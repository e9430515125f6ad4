/*
 * Checks whether an item's image may be saved. Both the item and its available image must allow
 * it, the item must have a sourceURL, and that URL's host must not be on the configured blacklist.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun FeedItem.canSaveImage(): Boolean {
    // With no available image, this is false.
    val canSaveImage = canSaveImage && availableImage?.canSaveImage ?: false
    val sourceURL = sourceURL ?: return false
    val host = sourceURL.toHttpUrlOrNull()?.host
    // If the URL does not parse, the blacklist check is skipped and only the flags decide.
    if (host != null) {
        val lower = Regex("www.").replace(host.lowercase(Locale.getDefault()), "")
        val blacklist = ConfigManager.config.photoSaveDomainBlacklist
        for (s in blacklist) {
            if (lower == Regex("www.").replace(s, "")) {
                // Items from a blacklisted domain can't be saved
                return false
            }
        }
    }
    return canSaveImage
}
