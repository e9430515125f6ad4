/*
 * Deserializes a followed feed from JSON with kotlinx.serialization. Every field has a default, so
 * missing keys decode without error, and the image arrives under the key "image".
 */
package app.board

import com.flipboard.data.models.ValidImage
import com.flipboard.networking.flap.response.Image
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A feed as the server describes it when it starts following one for the user, e.g. the feed of
 * an RSS url that was added as a custom feed source.
 */
@Serializable
data class Board(
    val remoteid: String? = null,
    val title: String = "",
    val description: String? = null,
    val feedType: String? = null,
    @SerialName("image")
    val imageResponse: Image? = null,
) {
    /**
     * A missing remoteid reads as an empty string rather than null.
     */
    val remoteId: String
        get() = remoteid.orEmpty()

    /**
     * Rebuilt on every read from the response image, copying its urls and size unchanged; null
     * when no image was sent.
     */
    val image: ValidImage?
        get() = imageResponse?.let {
            ValidImage(
                originalURL = it.originalURL,
                smallURL = it.smallURL,
                mediumURL = it.mediumURL,
                largeURL = it.largeURL,
                xlargeURL = it.xlargeURL,
                originalWidth = it.original_width,
                originalHeight = it.original_height,
            )
        }
}

/** The feed of an RSS url, as a [Board]. */
typealias RssSource = Board
