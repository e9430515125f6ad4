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

    /** The names of the supported services, for callers that ask through a function. */
    @JvmName("serviceNameSet")
    fun getServiceNames(): Set<String> = serviceNames

    /**
     * Service (or domain) names of statuses that come from a supported social service, each
     * mapped to its service name; a status whose source is among the keys is shown as that
     * service's post.
     */
    val domainToService: Map<String, String> = serviceNames.associateWith { it }
}
