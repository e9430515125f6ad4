package app.ads2

/**
 * Formats the fediverse username of a federated account: the account's screen name on the app's
 * own domain, in the `@name@domain` form that other fediverse servers use to find the account.
 */
object UsernameFormatter {

    /** The domain that federated accounts live on, the app's own web domain. */
    private const val FEDERATION_DOMAIN = "app.example"

    /** The federated address of [screenName]; a leading "@" in the screen name is not doubled. */
    @JvmStatic
    fun toFlipboardEmail(screenName: String): String =
        "@" + screenName.removePrefix("@") + "@" + FEDERATION_DOMAIN
}
