/*
 * Wraps a generic serializable ResultList as the result of a FlapResult response.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class FlapListResponse<T>(
    val result: ResultList<T>
) : FlapResult()
