/*
 * Holds one section link decoded with kotlinx.serialization. Every property has a default, so JSON
 * keys that are missing decode as null or false.
 */
package com.flipboard.networking.flap.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "private" fills isPrivate.
 */
@Serializable
class SectionLink(
    val remoteid: String? = null,
    val feedType: String? = null,
    val type: String? = null,
    val service: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: Image? = null,
    val imageURL: String? = null,
    @SerialName("private")
    val isPrivate: Boolean = false,
    val userID: String? = null,
    val username: String? = null,
    val inReplyToAuthor: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
)
