/*
 * Keeps consent fields for the current legal rule and refreshes them from an optional
 * ConsentStorage. updateConsentValue reads stored strings, and updateConsentType picks numeric
 * identifiers. For GPP, resolveSectionId turns the geolocation region into a GPP section id, but
 * only when every IAB key of that section is present in storage. All setters are private, so these
 * two methods are the only way the fields change after construction.
 */
package app.consent2

import app.consent.ConsentStorage
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSection
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.LegalRule
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData

/**
 * Holds consent state and updates it from the consent storage as legal rules change.
 *
 * Call [updateConsentValue] and [updateConsentType] as legal rules are processed
 * to keep all fields in sync with the consent storage.
 */
class ConsentRecord internal constructor(
    private val sharedPreferencesStorage: ConsentStorage?,
    consentType: Int? = null,
    consentValue: String? = null,
    usStateId: Int? = null,
    gppString: String? = null
) {

    var consentType: Int? = consentType
        private set

    var consentValue: String? = consentValue
        private set

    /**
     * Only the GPP branch of updateConsentType writes this field, and it becomes null when no
     * section passes its key check.
     */
    var usStateId: Int? = usStateId
        private set

    var gppString: String? = gppString
        private set

    /**
     * Refreshes the stored consent string for [legalRule] from [sharedPreferencesStorage].
     */
    fun updateConsentValue(legalRule: LegalRule?) {
        when (legalRule) {
            // Because of orEmpty, a missing storage or an unset string yields an empty string, not
            // null, so after an update null only follows NONE or an unlisted rule.
            LegalRule.GDPR -> consentValue = sharedPreferencesStorage?.tcString.orEmpty()
            LegalRule.NONE -> consentValue = null
            LegalRule.USP1 -> consentValue = sharedPreferencesStorage?.ccpaString.orEmpty()
            // GPP writes gppString and leaves consentValue holding whatever an earlier rule or the
            // constructor set.
            LegalRule.GPP -> gppString = sharedPreferencesStorage?.gppString.orEmpty()
            else -> consentValue = null
        }
    }

    /**
     * Sets the [consentType] integer for [legalRule], using [geolocation] to resolve
     * US state-specific GPP section IDs.
     */
    fun updateConsentType(legalRule: LegalRule?, geolocation: Geolocation?) {
        // GDPR maps to 4 and USP1 to 3.
        when (legalRule) {
            LegalRule.GDPR -> consentType = 4
            LegalRule.NONE -> consentType = null
            LegalRule.USP1 -> consentType = 3
            // GPP stores the resolved section in usStateId and leaves consentType as it was.
            LegalRule.GPP -> usStateId = resolveSectionId(geolocation)
            else -> consentType = null
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ──────────────────────────────────────────────────────────────────────────

    private fun resolveSectionId(geolocation: Geolocation?): Int? {
        val region = geolocation?.region
        // Branches are tried in order and the first match wins. For example, if the region matches
        // California but one US_CA key is absent, evaluation falls through to the national check
        // and can still return US_NAT.
        return when {
            region == GppSupportedState.CALIFORNIA.isoCode &&
                allKeysConsented(UsCaData.IabKeys.values().map { it.keyName }) -> GppSection.US_CA.id

            region == GppSupportedState.VIRGINIA.isoCode &&
                allKeysConsented(UsVaData.IabKeys.values().map { it.keyName }) -> GppSection.US_VA.id

            region == GppSupportedState.COLORADO.isoCode &&
                allKeysConsented(UsCoData.IabKeys.values().map { it.keyName }) -> GppSection.US_CO.id

            region == GppSupportedState.UTAH.isoCode &&
                allKeysConsented(UsUtData.IabKeys.values().map { it.keyName }) -> GppSection.US_UT.id

            region == GppSupportedState.CONNECTICUT.isoCode &&
                allKeysConsented(UsCtData.IabKeys.values().map { it.keyName }) -> GppSection.US_CT.id

            // This branch ignores the region, so a null geolocation or an unlisted state still
            // resolves to US_NAT when all national keys are present.
            allKeysConsented(UsNationalData.IabKeys.values().map { it.keyName }) -> GppSection.US_NAT.id

            else -> null
        }
    }

    // Without a storage every key counts as present.
    private fun allKeysConsented(sectionKeys: List<String>): Boolean =
        sectionKeys.all { key -> sharedPreferencesStorage?.containsKey(key) != false }
}
