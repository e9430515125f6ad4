/*
 * Maps a service or partner id to the button set that CoreActionsBar shows. forPartner simply
 * delegates to fromServiceId.
 */
package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL,
    MASTODON;

    companion object {
        /** The buttons for items of this partner or service; see [fromServiceId]. */
        fun forPartner(partnerId: String): ServiceType = fromServiceId(partnerId)

        fun fromServiceId(serviceId: String): ServiceType {
            // Matching is exact and case-sensitive, so "Bluesky" with a capital B falls through to
            // FLIPBOARD, like any other unlisted id.
            return when (serviceId) {
                "pixelfed", "bluesky" -> {
                    EXTERNAL
                }
                "activity", "mastodon" -> {
                    MASTODON
                }
                else -> {
                    FLIPBOARD
                }
            }
        }
    }
}
