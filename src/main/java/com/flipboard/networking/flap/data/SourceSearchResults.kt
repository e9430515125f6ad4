/*
 * Search response models: filter suggestions, single found feeds, and categories that group them.
 * Every field has a default, so partial bodies decode.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A topic the server recommends as a custom feed filter. */
@Serializable
data class RecommendedFilterItem(
    @SerialName("remoteid")
    val remoteId: String? = null,
    val title: String? = null,
)

/**
 * One feed found by a search: a topic, magazine, profile or RSS feed (its [feedType]), with what
 * the result row shows of it.
 */
@Serializable
data class SearchItemResult(
    val remoteid: String? = null,
    val title: String? = null,
    val imageURL: String? = null,
    val author: String? = null,
    val feedType: String? = null,
    val metricsDisplay: String? = null,
    val description: String? = null,
    val username: String? = null,
    val userid: String? = null,
    val service: String? = null,
)

/** A search by category: the found feeds grouped in categories (topics, magazines, people ...). */
@Serializable
data class SearchCategoriesResult(
    val stream: List<SearchCategory>? = null,
) : FlapResult()

/**
 * A named group of found feeds; both the name and the list may be absent.
 */
@Serializable
data class SearchCategory(
    val category: String? = null,
    val searchResultItems: List<SearchItemResult>? = null,
)
