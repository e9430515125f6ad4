/*
 * Each rule's log wording comes from an extension property, so the enum holds no text and the when
 * must cover every constant.
 */
package com.selmemex.ats.model

/**
 * The privacy law that applies to the user, and so which consent signal is read: the TCF strings
 * (GDPR), the US privacy string (USP1), the GPP sections (GPP), or none.
 */
enum class LegalRule {
    GDPR,
    USP1,
    GPP,
    NONE
}

/** How the rule is named in the SDK's log. */
val LegalRule.logMessage: String
    get() = when (this) {
        LegalRule.GDPR -> "GDPR (TCF)"
        LegalRule.USP1 -> "CCPA (US privacy string)"
        LegalRule.GPP -> "GPP"
        LegalRule.NONE -> "no legislation"
    }
