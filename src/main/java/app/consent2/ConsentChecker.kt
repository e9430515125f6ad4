/*
 * Decides whether stored privacy signals grant consent and whether a newly read signal changes
 * that outcome. Each instance keeps the last CCPA, TCF vendor and purpose, and GPP strings. The
 * *Changed methods evaluate the old and new values, store the new ones and report a difference, so
 * every update must go through them to keep the stored copy current. getRegionalConsent reads
 * per-state GPP sections from the storage and picks one by the region of the geolocation.
 */
package app.consent2

import app.consent.ConsentStorage
import com.selmemex.ats.model.Geolocation
import com.selmemex.ats.model.GppSupportedState
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData

class ConsentChecker internal constructor(
    private var ccpaString: String?,
    private var purposeConsentString: String?,
    private var vendorConsentString: String?,
    private var gppString: String?,
    private var sharedPreferencesStorage: ConsentStorage?,
) {

    /**
     * True when every key is present; a null storage counts each key as present, and an empty list
     * is always true.
     */
    private fun hasSectionKeys(sectionKeys: List<String>): Boolean {
        return sectionKeys.all {
            sharedPreferencesStorage?.containsKey(it) ?: true
        }
    }

    /**
     * Compares consent outcomes, not strings: going from null to "" gives false on both sides and
     * returns false, yet the new string is still stored.
     */
    fun ccpaChanged(newCCPAString: String?): Boolean {
        val oldConsent = checkCcpaConsent(ccpaString)
        val newConsent = checkCcpaConsent(newCCPAString)

        ccpaString = newCCPAString
        return oldConsent != newConsent
    }

    fun vendorConsentChanged(newVendorString: String?, newPurposeString: String?): Boolean {
        val oldConsent = checkTcfConsent(vendorConsentString, purposeConsentString)
        val newConsent = checkTcfConsent(newVendorString, newPurposeString)

        vendorConsentString = newVendorString
        purposeConsentString = newPurposeString
        return oldConsent != newConsent
    }

    /**
     * Unlike the other two, this compares the raw strings, so any textual difference counts as a
     * change.
     */
    fun gppChanged(newGPPString: String?): Boolean {
        val unchanged = gppString == newGPPString
        gppString = newGPPString
        return !unchanged
    }

    fun checkCcpaConsent(ccpaString: String?): Boolean {
        //Test 1
        logInfo("Checking USP1 consent...")

        // Test 2
        if (ccpaString.isNullOrEmpty() || ccpaString.length != 4) {
            logWarning(
                "CCPA string in SharedPrefs is not 4 characters long, it is invalid.",
            )

            return false
        }

        //Test 3
        val allowedChars = PrivacyConstants.separators
        // Keeps those of the three characters after the first that are in the separators.
        val ccpaChars = ccpaString.substring(1).toCharArray().filter {
            it in allowedChars
        }

        // Passes only when the first character is a digit and that count equals the number of
        // separators.
        if ((ccpaString[0].isDigit() && ccpaChars.size == allowedChars.size).not()) {
            logWarning(
                "CCPA string contains invalid characters. " +
                        "Only valid characters are 'Y', 'N' and '-'. Passed string: $ccpaString",
            )
            return false
        }
        // Consent is granted only when the third character is 'N': "1YNN" gives true, "1YYN" gives
        // false.
        return ccpaString[2] == 'N'
    }

    fun checkTcfConsent(vendorFastCheckString: String?, purposesFastCheckString: String?): Boolean {

        // Test 1
        if (
            vendorFastCheckString.isNullOrEmpty() ||
            purposesFastCheckString.isNullOrEmpty()
        )
        {
            logWarning(
                "Consent fast check string, requested by IAB standard is missing, consent is not present.",
            )
            return false
        }

        // Test 2
        val isVendorConsented = vendorFastCheckString.getOrNull(96)?.let {
            it == '1'
        } == true

        // The vendor check reads index 96, the 97th character, which must be '1'; a shorter string
        // gives null and counts as no consent.
        if (!isVendorConsented) {
            logWarning("Consent is not given by user.")
            return false
        }


        // Test 3
        val purposes = purposesFastCheckString
            .take(10)
            .takeIf { it.length == 10 }
        // All of the first ten purpose characters must be '1'; a string shorter than ten is
        // dropped by takeIf and yields false, so "1111111111" gives true and "111111111" gives
        // false.
        return (purposes?.all { it == '1' } == true)
            .also {
                if (!it) {
                    logWarning("Consent is not given by user.")
                }
            }
    }

    fun getRegionalConsent(geolocation: Geolocation?): Boolean? {
        // A supported state without its own section keys falls back to the US National section
        when (geolocation?.region) {
            GppSupportedState.CALIFORNIA.isoCode
            -> {
                // With a null storage the key check passes, and the safe call below returns null
                // rather than falling back.
                if (hasSectionKeys(UsCaData.IabKeys.values().map {
                        it.keyName
                    })
                ) {
                    logInfo("Checking Gpp California...")
                    return sharedPreferencesStorage?.usCaData?.hasConsent()
                }
            }

            GppSupportedState.VIRGINIA.isoCode
            -> {
                if (hasSectionKeys(UsVaData.IabKeys.values().map {
                        it.keyName
                    })
                ) {
                    logInfo("Checking Gpp Virginia...")
                    return sharedPreferencesStorage?.usVaData?.hasConsent()
                }
            }

            GppSupportedState.COLORADO.isoCode
            -> {
                if (hasSectionKeys(UsCoData.IabKeys.values().map {
                        it.keyName
                    })
                ) {
                    logInfo("Checking Gpp Colorado...")
                    return sharedPreferencesStorage?.usCoData?.hasConsent()
                }
            }

            GppSupportedState.UTAH.isoCode
            -> {
                if (hasSectionKeys(UsUtData.IabKeys.values().map {
                        it.keyName
                    })
                ) {
                    logInfo("Checking Gpp Utah...")
                    return sharedPreferencesStorage?.usUtData?.hasConsent()
                }
            }

            GppSupportedState.CONNECTICUT.isoCode
            -> {
                if (hasSectionKeys(UsCtData.IabKeys.values().map {
                        it.keyName
                    })
                ) {
                    logInfo("Checking Gpp Connecticut...")
                    return sharedPreferencesStorage?.usCtData?.hasConsent()
                }
            }
        }

        // Reached for a null geolocation, an unlisted region, or a listed state whose keys are
        // missing.
        if (hasSectionKeys(UsNationalData.IabKeys.values().map {
                it.keyName
            })
        ) {
            logInfo("Checking Gpp US National...")
            return sharedPreferencesStorage?.usNationalData?.hasConsent()
        }
        logInfo("No Gpp consent fields found.")
        // Null means no section could be read, which callers can tell apart from a false result.
        return null
    }
}
