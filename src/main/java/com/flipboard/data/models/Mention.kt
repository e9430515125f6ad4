package com.flipboard.data.models

import kotlinx.serialization.Serializable

/**
 * username, userId and userDisplayName have no defaults, so decoding fails when any is missing.
 * usernameDisplay prefixes "@", giving "@" alone for an empty username.
 */
@Serializable
data class Mention(
    val username: String,
    val userId: String,
    val userDisplayName: String,
    val userAvatarUrl: String? = null,
    val remoteId: String? = null,
    val description: String? = null,
    val service: String? = null
) {
    // Serialized as an optional field, but not part of equals/hashCode/toString.
    val usernameDisplay: String = "@${username}"
}
