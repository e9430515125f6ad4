package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** One search hit: a topic, magazine, profile, RSS feed or site the server found. */
@Serializable
data class SearchItemResult(
    val remoteid: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val imageURL: String? = null,
    val author: String? = null,
    val metricsDisplay: String? = null,
)
