/*
 * Holds one set of nullable integer and integer-list privacy fields, serializable through
 * kotlinx.serialization. The nested IabKeys enum gives each field a matching string key name.
 * hasConsent reduces the notice, opt-out and sensitive-data fields to a single yes/no answer.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class UsCtData(
    val version: Int?,
    val sharingNotice: Int?,
    val saleOptOutNotice: Int?,
    val targetedAdvertisingOptOutNotice: Int?,
    val saleOptOut: Int?,
    val targetedAdvertisingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {
    /**
     * There is one constant per constructor property, listed in the same order, and each carries
     * its string key in keyName.
     */
    enum class IabKeys(val keyName: String) {
        IABGPP_USCT_VERSION_KEY("IABGPP_USCT_Version"),
        IABGPP_USCT_SHARING_NOTICE_KEY("IABGPP_USCT_SharingNotice"),
        IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCT_SaleOptOutNotice"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY("IABGPP_USCT_TargetedAdvertisingOptOutNotice"),
        IABGPP_USCT_SALE_OPT_OUT_KEY("IABGPP_USCT_SaleOptOut"),
        IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY("IABGPP_USCT_TargetedAdvertisingOptOut"),
        IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCT_SensitiveDataProcessing"),
        IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCT_KnownChildSensitiveDataConsents"),
        IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCT_MspaCoveredTransaction"),
        IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCT_MspaOptOutOptionMode"),
        IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCT_MspaServiceProviderMode")
    }

    // All notices must be 1, both opt-outs 2, and every sensitive-data entry 0.
    fun hasConsent(): Boolean {
        // A null field never equals 1 or 2, so any missing value makes this false. The list checks
        // use structural equality, so the lengths must be exactly eight and three. For example, a
        // sensitiveDataProcessing of [0, 0, 0] fails. The version and mspa fields never affect the
        // result.
        return sharingNotice == 1 &&
            saleOptOutNotice == 1 &&
            targetedAdvertisingOptOutNotice == 1 &&
            saleOptOut == 2 &&
            targetedAdvertisingOptOut == 2 &&
            (sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0)) &&
            (knownChildSensitiveDataConsents == listOf(0, 0, 0))
    }
}
