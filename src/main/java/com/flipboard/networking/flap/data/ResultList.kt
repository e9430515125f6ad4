package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** A page of results: the items and the key of the next page (null on the last one). */
@Serializable
data class ResultList<T>(
    val items: List<T> = emptyList(),
    val pageKey: String? = null,
)
