package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

/**
 * Compresses a request body with a [Deflater].
 */
internal class GzipRequestBody(private val requestBody: RequestBody) : RequestBody() {

    // The compressed length is not known up front
    override fun contentLength(): Long {
        // -1 marks the length as unknown, so the body is sent without a fixed Content-Length.
        return -1L
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        // Plain Deflater output is zlib format, not gzip framing.
        val gzipSink = DeflaterSink(sink, Deflater()).buffer()
        // Closing the buffered sink flushes and finishes the deflate stream; without it the tail
        // of the data is lost.
        gzipSink.use { requestBody.writeTo(it) }
    }
}
