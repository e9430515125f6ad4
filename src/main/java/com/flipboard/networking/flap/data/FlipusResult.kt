/*
 * The response of a url metadata lookup, with the article fields kept as raw JSON elements under
 * string keys.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The metadata the server found for a url: [flusResult] says whether the lookup worked and under
 * which key of [data] the article's fields are.
 */
@Serializable
data class FlipusResult(
    val flusResult: FlusResult? = null,
    val data: Map<String, JsonElement>? = null,
) : FlapResult()

/**
 * isOk defaults to false, so a missing flag reads as a failed lookup.
 */
@Serializable
data class FlusResult(
    val key: String? = null,
    val isOk: Boolean = false,
)
