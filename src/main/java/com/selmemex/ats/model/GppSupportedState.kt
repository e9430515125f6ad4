/*
 * Each constant holds its two-letter region code in isoCode; regions with no entry match no
 * constant.
 */
package com.selmemex.ats.model

/**
 * US states that have their own GPP section, by the region code the geolocation service gives.
 */
enum class GppSupportedState(val isoCode: String) {
    CALIFORNIA("CA"),
    VIRGINIA("VA"),
    COLORADO("CO"),
    UTAH("UT"),
    CONNECTICUT("CT")
}
