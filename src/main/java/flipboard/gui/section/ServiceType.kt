package flipboard.gui.section

enum class ServiceType {
    FLIPBOARD,
    EXTERNAL,
    MASTODON;

    companion object {
        /**
         * Unknown or unrecognised service ids map to FLIPBOARD, which gets the share button.
         */
        fun fromServiceId(serviceId: String): ServiceType {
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
