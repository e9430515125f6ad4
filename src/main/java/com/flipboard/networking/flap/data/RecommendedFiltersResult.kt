package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/** The topics recommended as feed filters. */
@Serializable
data class RecommendedFiltersResult(
    val results: List<RecommendedFilterItem>? = null,
) : FlapResult()
