package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** A flat search: the items found, without categories. */
@Serializable
data class SearchItemsResult(
    val stream: List<SearchItemResult>? = null,
) : FlapResult()
