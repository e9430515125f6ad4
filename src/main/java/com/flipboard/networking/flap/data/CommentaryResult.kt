/*
 * Wraps an optional list of commentary items as a serializable FlapResult.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

@Serializable
data class CommentaryResult(
    val items: List<CommentaryResultItem>? = null
) : FlapResult()
