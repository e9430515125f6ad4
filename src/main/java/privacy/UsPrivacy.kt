package privacy

/**
 * The IAB US privacy string (CCPA, e.g. "1YNN": version, notice given, opted out of sale, LSPA) for
 * ad requests.
 */
object UsPrivacy {
    /** The stored US privacy string, or null when the consent tool stored none. */
    @JvmStatic
    fun usPrivacyString(): String? = GppConsent.usPrivacy
}
