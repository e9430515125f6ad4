package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** A search answered per category (nostream): each category with the hits found in it. */
@Serializable
data class SearchCategoriesResult(
    val stream: List<SearchCategoryResult>? = null,
) : FlapResult()

/** One category of [SearchCategoriesResult] ("topic", "magazine", "profile" ...). */
@Serializable
data class SearchCategoryResult(
    val category: String? = null,
    val categoryTitle: String? = null,
    val moreResult: Boolean = false,
    val searchResultItems: List<SearchItemResult>? = null,
)
