/*
 * Holds US California privacy values as nullable integers and integer lists, serializable through
 * kotlinx.serialization. hasConsent turns a subset of them into one yes-or-no answer, and the
 * nested enum pairs each of the twelve properties, in the same order, with a key name string.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

@Serializable
data class UsCaData(
    val version: Int?,
    val saleOptOutNotice: Int?,
    val sharingOptOutNotice: Int?,
    val sensitiveDataLimitUseNotice: Int?,
    val saleOptOut: Int?,
    val sharingOptOut: Int?,
    val sensitiveDataProcessing: List<Int>?,
    val knownChildSensitiveDataConsents: List<Int>?,
    val personalDataConsents: Int?,
    val mspaCoveredTransaction: Int?,
    val mspaOptOutOptionMode: Int?,
    val mspaServiceProviderMode: Int?
) {

    /**
     * Consent is given only for this exact combination of the stored US California values.
     */
    fun hasConsent(): Boolean {
        // A null field never matches a literal or list membership, so it yields false. The lists
        // must match in length as well as content, so eight zeros fail. version and the three mspa
        // fields are not checked. For example, personalDataConsents of 1 fails even when
        // everything else matches.
        if (saleOptOutNotice == 1 &&
            sharingOptOutNotice == 1 &&
            sensitiveDataLimitUseNotice in listOf(0, 1) &&
            saleOptOut == 2 &&
            sharingOptOut == 2 &&
            sensitiveDataProcessing == listOf(0, 0, 0, 0, 0, 0, 0, 0, 0) &&
            knownChildSensitiveDataConsents == listOf(0, 0) &&
            personalDataConsents in listOf(0, 2)
        ) return true
        // Reached on any single mismatch.
        return false
    }

    enum class IabKeys(val keyName: String) {
        IABGPP_USCA_VERSION_KEY("IABGPP_USCA_Version"),
        IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SaleOptOutNotice"),
        IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY("IABGPP_USCA_SharingOptOutNotice"),
        IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY("IABGPP_USCA_SensitiveDataLimitUseNotice"),
        IABGPP_USCA_SALE_OPT_OUT_KEY("IABGPP_USCA_SaleOptOut"),
        IABGPP_USCA_SHARING_OPT_OUT_KEY("IABGPP_USCA_SharingOptOut"),
        IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY("IABGPP_USCA_SensitiveDataProcessing"),
        IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY("IABGPP_USCA_KnownChildSensitiveDataConsents"),
        IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY("IABGPP_USCA_PersonalDataConsents"),
        IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY("IABGPP_USCA_MspaCoveredTransaction"),
        IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY("IABGPP_USCA_MspaOptOutOptionMode"),
        IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY("IABGPP_USCA_MspaServiceProviderMode")
    }
}
