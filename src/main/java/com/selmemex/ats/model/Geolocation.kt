/*
 * Decoded from the geolocation answer. The JSON key country is stored privately as countryCode and
 * read through getCountry.
 */
package com.selmemex.ats.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where the geolocation service places the user: an ISO country code ("US") and, inside it, a
 * region code ("CA" for California) that picks the US state's privacy section.
 */
@Serializable
class Geolocation(
    @SerialName("country") private val countryCode: String? = null,
    val region: String? = null
) {
    fun getCountry(): String? = countryCode

    /**
     * Prints the code under its JSON name, country.
     */
    override fun toString(): String = "Geolocation(country=$countryCode, region=$region)"
}
