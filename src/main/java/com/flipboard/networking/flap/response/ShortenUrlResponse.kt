/*
 * Decodes a shorten-URL reply. toResult takes sectionUrl when meta.type is shortenSection and url
 * otherwise, then normalizes that link with RxUtils.normalizeUrl.
 */
package com.flipboard.networking.flap.response

import flipboard.toolbox.TaggedLogger
import app.board.ShortenUrlResult
import app.math.RxUtils
import com.flipboard.networking.flap.data.FlapResult
import kotlinx.serialization.Serializable

/**
 * A null meta or link is still passed to TaggedLogger.Companion.orFail, whose message is built
 * lazily. Only a non-null value returned from it is wrapped in ShortenUrlResult.
 */
@Serializable
data class ShortenUrlResponse(
    private val result: String? = null,
    private val meta: ShortenUrlResponseMeta? = null
) : FlapResult() {
    // Shortened sections carry their link in sectionUrl, everything else in url
    fun toResult(): ShortenUrlResult? =
        TaggedLogger.Companion.orFail(
            meta?.run {
                (if (type == "shortenSection") sectionUrl else url)
                    ?.let { url -> RxUtils.normalizeUrl(url) }
            }
        ) {
            "shorten URL result is blank"
        }?.let(::ShortenUrlResult)
}
