/*
 * Article fields from a url lookup, each optional. Small nested classes mirror the JSON's shape:
 * the date is an object holding millis, and each image is an entry holding an image that holds a
 * url.
 */
package com.flipboard.networking.flap.data

import kotlinx.serialization.Serializable

/**
 * The article fields the server found for a url (one entry of [FlipusResult.data]). Every field
 * may be absent; a result without a title is not used.
 */
@Serializable
data class FlipResult(
    val title: String? = null,
    val description: String? = null,
    val author: String? = null,
    val publisherName: String? = null,
    val publisherAvatar: String? = null,
    val articleUrl: String? = null,
    val date: PublishDate? = null,
    val images: List<ImageEntry>? = null,
) {
    /**
     * The date sits in its own object, and its millis may be absent.
     */
    @Serializable
    data class PublishDate(val millis: Long? = null)

    @Serializable
    data class ImageEntry(val image: ImageRef? = null)

    @Serializable
    data class ImageRef(val url: String? = null)
}
