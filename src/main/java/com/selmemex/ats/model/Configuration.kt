/*
 * Decodes the placement configuration with kotlinx.serialization, every field optional. The
 * Boolean? flags are read through helpers that treat null as false. The nested classes hold the
 * privacy regions, the log server and the sync settings.
 */
package com.selmemex.ats.model

import kotlinx.serialization.Serializable

/**
 * The placement's on-device configuration, as the configuration service sends it and as it is
 * kept in "ats_on_device_selmemex.json": the placement id sent with envelope requests, whether
 * the placement is approved, the countries where ATS runs, where GDPR and CCPA apply, logging,
 * and bloom filter sync settings.
 */
@Serializable
data class Configuration(
    val pId: String? = null,
    val placementApproved: Boolean? = null,
    val atsEnabledCountries: List<String>? = null,
    val geoTargeting: GeoTargeting? = null,
    val loggingEnabled: Boolean? = null,
    val advancedLogging: AdvancedLogging? = null,
    val syncConfiguration: SyncConfiguration? = null
) {
    /**
     * A missing placementApproved counts as not approved, since only true passes.
     */
    fun isPlacementApproved(): Boolean = placementApproved == true

    /**
     * The property's generated JVM getter already has the name getAtsEnabledCountries, so the
     * function gets another JVM name to avoid a clash. Kotlin callers see both, and they return
     * the same list.
     */
    @JvmName("getAtsEnabledCountriesValue")
    fun getAtsEnabledCountries(): List<String>? = atsEnabledCountries

    /**
     * Same rename as above, for the geoTargeting getter.
     */
    @JvmName("getGeoTargetingValue")
    fun getGeoTargeting(): GeoTargeting? = geoTargeting

    /**
     * A null flag means logging is off.
     */
    fun isLoggingEnabled(): Boolean = loggingEnabled == true
}

/** Where GDPR and CCPA apply. */
@Serializable
data class GeoTargeting(
    val gdpr: RegionTargeting? = null,
    val ccpa: RegionTargeting? = null
) {
    /**
     * As in Configuration, these functions are renamed on the JVM so they can sit beside the
     * property getters.
     */
    @JvmName("getGdprValue")
    fun getGdpr(): RegionTargeting? = gdpr

    @JvmName("getCcpaValue")
    fun getCcpa(): RegionTargeting? = ccpa
}

/** A law applies in every country ([allCountries]) or in the listed [countries]. */
@Serializable
data class RegionTargeting(
    val allCountries: Boolean? = null,
    val countries: List<String>? = null
) {
    @JvmName("getAllCountriesValue")
    fun getAllCountries(): Boolean? = allCountries

    @JvmName("getCountriesValue")
    fun getCountries(): List<String>? = countries
}

/** The log server that debug data goes to (host [url] and [port]), when [isEnabled]. */
@Serializable
data class AdvancedLogging(
    val url: String? = null,
    val port: Int? = null,
    val isEnabled: Boolean = false
)

/** Whether bloom filters are synchronized without the app asking. */
@Serializable
data class SyncConfiguration(
    val isAutomaticSyncEnabled: Boolean = false
)
