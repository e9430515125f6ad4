/*
 * Maps a federated user id to its service's badge URL. It takes the id's prefix, looks the service
 * up in the config and picks an icon.
 */
package app.ads2

import flipboard.service.FlipboardManager

/**
 * Maps the ids of federated ("activity") users to the badge of the service they belong to. Such
 * ids start with the service id, as in `mastodon:12345`.
 */
object ServiceIds {

    /** The service part of [userId], or null when the id names no service. */
    private fun serviceIdOf(userId: String): String? =
        userId.substringBefore(':', missingDelimiterValue = "").takeIf { it.isNotEmpty() }

    /**
     * The attribution badge URL of the service that [userId] belongs to, or null when the service
     * is not known to the config or has no icon.
     */
    @JvmStatic
    fun badgeUrlFor(userId: String): String? {
        // Example: "mastodon:12345" gives "mastodon". Both "12345" (no colon) and ":abc" (empty
        // prefix) give null and end here.
        val serviceId = serviceIdOf(userId) ?: return null
        val service = FlipboardManager.instance.getConfigService(serviceId) ?: return null
        // The gray attribution icon is preferred, and the service's general icon is the fallback.
        return service.iconAttributionGrayURL ?: service.getIcon()
    }
}
