/*
 * Shared constants: HTTP statuses backed by HttpURLConnection codes, preference and IAB storage
 * key names, durations in milliseconds, a separator character set and the consent-related storage
 * keys.
 */
package app.consent2

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

object PrivacyConstants {

    enum class HttpStatus(val value: Int) {
        OK(HttpURLConnection.HTTP_OK),
        NO_CONTENT(HttpURLConnection.HTTP_NO_CONTENT),
        BAD_REQUEST(HttpURLConnection.HTTP_BAD_REQUEST),
        UNAUTHORIZED(HttpURLConnection.HTTP_UNAUTHORIZED),
        PAYMENT_REQUIRED(HttpURLConnection.HTTP_PAYMENT_REQUIRED),
        FORBIDDEN(HttpURLConnection.HTTP_FORBIDDEN),
        NOT_FOUND(HttpURLConnection.HTTP_NOT_FOUND)
    }

    enum class PrefKey(val value: String) {
        CONFIG_LAST_MODIFIED_KEY("ConfigLastModified"),
        APP_ID_DATE_CHECKED_KEY("AppIdChecked")
    }

    enum class IabKey(val value: String) {
        IAB_CCPA_KEY("IABUSPrivacy_String"),
        IABTCF_TC_STRING_KEY("IABTCF_TCString"),
        IABTCF_VENDOR_CONSENTS_KEY("IABTCF_VendorConsents"),
        IABTCF_PURPOSE_CONSENTS_KEY("IABTCF_PurposeConsents"),
        IABGPP_STRING_KEY("IABGPP_HDR_GppString")
    }

    /**
     * 15 days is 1,296,000,000 ms, and 30 minutes below is 1,800,000 ms.
     */
    val retentionMillis: Long = TimeUnit.DAYS.toMillis(15)
    val sessionTimeoutMillis: Long = TimeUnit.MINUTES.toMillis(30)

    val separators = charArrayOf('Y', 'N', '-')

    /**
     * Four of the five IabKey names are included, and IABTCF_TC_STRING_KEY is left out.
     */
    val consentKeys = listOf(
        IabKey.IAB_CCPA_KEY.value,
        IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value,
        IabKey.IABTCF_VENDOR_CONSENTS_KEY.value,
        IabKey.IABGPP_STRING_KEY.value
    )
}
