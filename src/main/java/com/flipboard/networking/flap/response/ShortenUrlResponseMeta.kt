package com.flipboard.networking.flap.response

import kotlinx.serialization.Serializable

/**
 * What was shortened ("shortenSection" for a section, else an item or URL) and the short links:
 * a section's in [sectionUrl], anything else's in [url].
 */
@Serializable
data class ShortenUrlResponseMeta(
    val type: String? = null,
    val sectionUrl: String? = null,
    val url: String? = null,
)
