package app.ads2

object SupportedSocialServices {
    /**
     * Lower-case names; a lookup only matches if the caller uses the same case.
     */
    val serviceNames = setOf(
        "activity",
        "pixelfed",
        "mastodon"
    )
}
