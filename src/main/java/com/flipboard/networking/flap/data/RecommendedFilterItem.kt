package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A topic the server recommends as a filter for a custom feed. */
@Serializable
data class RecommendedFilterItem(
    @SerialName("remoteid")
    val remoteId: String? = null,
    val title: String? = null,
)
