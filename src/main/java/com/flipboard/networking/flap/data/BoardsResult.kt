package com.flipboard.networking.flap.data

import com.flipboard.networking.flap.response.BoardInfoResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The boards a board call (create, get, update) returns. */
@Serializable
data class BoardsResult(
    @SerialName("results") val boardInfo: List<BoardInfoResponse> = emptyList(),
) : FlapResult()
