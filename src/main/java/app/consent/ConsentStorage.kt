/*
 * Reads consent values from two SharedPreferences stores and writes two SDK bookkeeping dates
 * back. IAB-keyed values, such as the TCF, CCPA and GPP strings and the per-state US GPP fields,
 * come from the default store. The configuration last-modified date and the app ID check date live
 * in the optional SDK store. Every property is a computed getter, so each access re-reads the
 * store, and each US state object is built from at least eleven separate reads with no snapshot
 * across them. List fields are stored as underscore-joined integers, so "1_0_2" becomes [1, 0, 2];
 * an empty or non-numeric piece makes toInt throw NumberFormatException. USCO, USUT and USVA read
 * their known-child field as a single int, while USCA, USCT and USNAT parse it as a list.
 */
package app.consent

import android.content.SharedPreferences
import com.selmemex.ats.model.UsCaData
import com.selmemex.ats.model.UsCoData
import com.selmemex.ats.model.UsCtData
import com.selmemex.ats.model.UsNationalData
import com.selmemex.ats.model.UsUtData
import com.selmemex.ats.model.UsVaData
import app.consent2.PrivacyConstants.IabKey
import app.consent2.PrivacyConstants.PrefKey

/**
 * Typed, null-safe accessors for the consent values the SDK reads from `SharedPreferences`.
 *
 * String and list values are `null` when the underlying key is absent.
 */
internal open class ConsentStorage(
    private val defaultSharedPreferences: SharedPreferences,
    private val sdkSharedPreferences: SharedPreferences?
) {
    /**
     * Returns null when the store is null or the key is absent, and otherwise returns the stored
     * int. The contains check comes first because getInt alone would return the -1 default for a
     * missing key, and callers could not tell that apart from a stored -1. For example, an absent
     * version key yields null and a stored 0 yields 0. If the key holds a value of another type,
     * such as a string, getInt throws ClassCastException instead of returning null.
     */
    private fun readInt(sharedPreferences: SharedPreferences?, key: String): Int? =
        sharedPreferences?.takeIf { it.contains(key) }?.getInt(key, -1)

    /**
     * Passing null as the default means a missing key and a null store both yield null, so the
     * callers' ?.split chains skip parsing when a list field is absent. No contains check is
     * needed here, unlike in readInt, because null cannot be mistaken for a stored string. If the
     * key holds a value that is not a string, getString throws ClassCastException.
     */
    private fun readString(sharedPreferences: SharedPreferences?, key: String): String? =
        sharedPreferences?.getString(key, null)

    /**
     * Does nothing when the store is null, so with no SDK store the setters are silent no-ops and
     * the matching getters keep returning null. Passing a null value to putString removes the key,
     * and a later readString then returns null.
     */
    private fun writeString(sharedPreferences: SharedPreferences?, key: String, value: String?) {
        // apply updates the in-memory map at once, so a read straight after this call sees the new
        // value. The disk write happens asynchronously, and any failure of that write is not
        // reported back here.
        sharedPreferences?.edit()?.putString(key, value)?.apply()
    }

    /** Whether [key] is present in the default preferences. */
    fun containsKey(key: String): Boolean = defaultSharedPreferences.contains(key)

    /** Removes [key] from the SDK-scoped preferences. */
    fun removeKey(key: String) {
        // Acts only on the SDK store, while containsKey queries the default store. Removing a key
        // here therefore does not change what containsKey reports for the same name. Like the
        // writers, it uses apply, so the removal is visible in memory at once and persisted later.
        // It does nothing when the SDK store is null.
        sdkSharedPreferences?.edit()?.remove(key)?.apply()
    }

    /** Last-modified date stored for the configuration. */
    val configLastModified: String? get() =
        readString(sdkSharedPreferences, PrefKey.CONFIG_LAST_MODIFIED_KEY.value)

    /** US CCPA consent string. */
    val ccpaString: String? get() = readString(defaultSharedPreferences, IabKey.IAB_CCPA_KEY.value)

    /** GPP consent string. */
    val gppString: String? get() = readString(defaultSharedPreferences, IabKey.IABGPP_STRING_KEY.value)

    /** Date when the app ID was last checked, if any. */
    val appIdDateChecked: String? get() =
        readString(sdkSharedPreferences, PrefKey.APP_ID_DATE_CHECKED_KEY.value)

    /** Purpose consents, if recorded. */
    val purposeConsents: String? get() =
        readString(defaultSharedPreferences, IabKey.IABTCF_PURPOSE_CONSENTS_KEY.value)

    /** TCF consent string. */
    val tcString: String? get() = readString(defaultSharedPreferences, IabKey.IABTCF_TC_STRING_KEY.value)

    /** US California (USCA) GPP data. */
    val usCaData: UsCaData get() = UsCaData(
        version = readInt(defaultSharedPreferences, UsCaData.IabKeys.IABGPP_USCA_VERSION_KEY.keyName),
        saleOptOutNotice = readInt(defaultSharedPreferences, UsCaData.IabKeys.IABGPP_USCA_SALE_OPT_OUT_NOTICE_KEY.keyName),
        sharingOptOutNotice = readInt(defaultSharedPreferences, UsCaData.IabKeys.IABGPP_USCA_SHARING_OPT_OUT_NOTICE_KEY.keyName),
        sensitiveDataLimitUseNotice = readInt(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_SENSITIVE_DATA_LIMITED_USE_NOTICE_KEY.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsCaData.IabKeys.IABGPP_USCA_SALE_OPT_OUT_KEY.keyName),
        sharingOptOut = readInt(defaultSharedPreferences, UsCaData.IabKeys.IABGPP_USCA_SHARING_OPT_OUT_KEY.keyName),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readString(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        personalDataConsents = readInt(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_PERSONAL_DATA_CONSENTS_KEY.keyName
        ),
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsCaData.IabKeys.IABGPP_USCA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** US Colorado (USCO) GPP data. */
    val usCoData: UsCoData get() = UsCoData(
        version = readInt(defaultSharedPreferences, UsCoData.IabKeys.IABGPP_USCO_VERSION_KEY.keyName),
        sharingNotice = readInt(defaultSharedPreferences, UsCoData.IabKeys.IABGPP_USCO_SHARING_NOTICE_KEY.keyName),
        saleOptOutNotice = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_SALE_OPT_OUT_NOTICE_KEY.keyName
        ),
        targetedAdvertisingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsCoData.IabKeys.IABGPP_USCO_SALE_OPT_OUT_KEY.keyName),
        targetedAdvertisingOptOut = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        ),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        ),
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsCoData.IabKeys.IABGPP_USCO_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** US Connecticut (USCT) GPP data. */
    val usCtData: UsCtData get() = UsCtData(
        version = readInt(defaultSharedPreferences, UsCtData.IabKeys.IABGPP_USCT_VERSION_KEY.keyName),
        sharingNotice = readInt(defaultSharedPreferences, UsCtData.IabKeys.IABGPP_USCT_SHARING_NOTICE_KEY.keyName),
        saleOptOutNotice = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_SALE_OPT_OUT_NOTICE_KEY.keyName
        ),
        targetedAdvertisingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsCtData.IabKeys.IABGPP_USCT_SALE_OPT_OUT_KEY.keyName),
        targetedAdvertisingOptOut = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        ),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readString(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsCtData.IabKeys.IABGPP_USCT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** US National (USNAT) GPP data. */
    val usNationalData: UsNationalData get() = UsNationalData(
        version = readInt(defaultSharedPreferences, UsNationalData.IabKeys.IABGPP_USNAT_VERSION_KEY.keyName),
        sharingNotice = readInt(defaultSharedPreferences, UsNationalData.IabKeys.IABGPP_USNAT_SHARING_NOTICE_KEY.keyName),
        saleOptOutNotice = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_SALE_OPT_OUT_NOTICE_KEY.keyName
        ),
        sharingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_SHARING_OPT_OUT_NOTICE_KEY.keyName
        ),
        targetedAdvertisingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        ),
        sensitiveDataProcessingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName
        ),
        sensitiveDataLimitUseNotice = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_LIMIT_USE_NOTICE.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsNationalData.IabKeys.IABGPP_USNAT_SALE_OPT_OUT_KEY.keyName),
        sharingOptOut = readInt(defaultSharedPreferences, UsNationalData.IabKeys.IABGPP_USNAT_SHARING_OPT_OUT_KEY.keyName),
        targetedAdvertisingOptOut = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        ),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readString(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        personalDataConsents = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_PERSONAL_DATA_CONSENTS_KEY.keyName
        ),
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsNationalData.IabKeys.IABGPP_USNAT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** US Utah (USUT) GPP data. */
    val usUtData: UsUtData get() = UsUtData(
        version = readInt(defaultSharedPreferences, UsUtData.IabKeys.IABGPP_USUT_VERSION_KEY.keyName),
        sharingNotice = readInt(defaultSharedPreferences, UsUtData.IabKeys.IABGPP_USUT_SHARING_NOTICE_KEY.keyName),
        saleOptOutNotice = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_SALE_OPT_OUT_NOTICE_KEY.keyName
        ),
        targetedAdvertisingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        ),
        sensitiveDataProcessingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_SENSITIVE_DATA_PROCESSING_OPT_OUT_NOTICE_KEY.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsUtData.IabKeys.IABGPP_USUT_SALE_OPT_OUT_KEY.keyName),
        targetedAdvertisingOptOut = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        ),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        ),
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsUtData.IabKeys.IABGPP_USUT_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** US Virginia (USVA) GPP data. */
    val usVaData: UsVaData get() = UsVaData(
        version = readInt(defaultSharedPreferences, UsVaData.IabKeys.IABGPP_USVA_VERSION_KEY.keyName),
        sharingNotice = readInt(defaultSharedPreferences, UsVaData.IabKeys.IABGPP_USVA_SHARING_NOTICE_KEY.keyName),
        saleOptOutNotice = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_SALE_OPT_OUT_NOTICE_KEY.keyName
        ),
        targetedAdvertisingOptOutNotice = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_NOTICE_KEY.keyName
        ),
        saleOptOut = readInt(defaultSharedPreferences, UsVaData.IabKeys.IABGPP_USVA_SALE_OPT_OUT_KEY.keyName),
        targetedAdvertisingOptOut = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_TARGETED_ADVERTISING_OPT_OUT_KEY.keyName
        ),
        sensitiveDataProcessing = readString(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_SENSITIVE_DATA_PROCESSING_KEY.keyName
        )?.split("_")?.map { it.toInt() },
        knownChildSensitiveDataConsents = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_KNOWN_CHILD_SENSITIVE_DATA_CONSENTS_KEY.keyName
        ),
        mspaCoveredTransaction = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_MSPA_COVERED_TRANSACTION_KEY.keyName
        ),
        mspaOptOutOptionMode = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_MSPA_OPT_OUT_OPTION_MODE_KEY.keyName
        ),
        mspaServiceProviderMode = readInt(
            defaultSharedPreferences,
            UsVaData.IabKeys.IABGPP_USVA_MSPA_SERVICE_PROVIDER_MODE_KEY.keyName
        )
    )

    /** Vendor consents string, if recorded. */
    val vendorConsents: String? get() =
        readString(defaultSharedPreferences, IabKey.IABTCF_VENDOR_CONSENTS_KEY.value)

    /** Stores the configuration last-modified date. */
    fun setConfigLastModified(date: String) {
        // Stores the date string exactly as given, with no parsing or format check, so
        // configLastModified returns that same string. The value goes only into the SDK store,
        // never into the default one, and nothing is stored when the SDK store is null.
        writeString(sdkSharedPreferences, PrefKey.CONFIG_LAST_MODIFIED_KEY.value, date)
    }

    /** Stores the date at which the app ID was last checked. */
    fun setAppIdDateChecked(appIdTime: String) {
        // Overwrites any earlier value under the same key in the SDK store, and appIdDateChecked
        // reads that key back. The string is kept as given, with no validation.
        writeString(sdkSharedPreferences, PrefKey.APP_ID_DATE_CHECKED_KEY.value, appIdTime)
    }
}
