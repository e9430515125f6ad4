/*
 * Serializable record of an id, integer text positions, and a type defaulting to "user".
 */
package com.flipboard.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MentionLink(
    val id: String,
    val textLoc: List<Int>,
    val type: String = "user"
)
