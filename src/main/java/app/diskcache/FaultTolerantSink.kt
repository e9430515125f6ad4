/*
 * Wraps a sink so that I/O failures go to the onException callback and are not thrown to the
 * caller.
 */
package app.diskcache

import okio.Sink
import okio.Buffer
import okio.ForwardingSink

import java.io.IOException

internal class FaultTolerantSink(delegate: Sink, private val onException: (IOException) -> Unit) : ForwardingSink(delegate) {
    /**
     * Set by any failed write, flush or close; only write checks it, so flush and close still
     * reach the delegate.
     */
    private var hasErrorOccurred: Boolean = false

    // Writes through to the delegate; once a failure has been reported, incoming bytes are discarded.
    override fun write(source: Buffer, byteCount: Long) {
        if (hasErrorOccurred) {
            // Consuming the bytes keeps the Sink contract that write removes byteCount bytes from
            // source.
            source.skip(byteCount)
            return
        }
        try {
            super.write(source, byteCount)
        } catch (e: IOException) {
            hasErrorOccurred = true
            // Each failure calls onException, so one stream can report more than once, such as a
            // failed write followed by a failed flush.
            onException(e)
        }
    }

    override fun flush() {
        try {
            super.flush()
        } catch (e: IOException) {
            hasErrorOccurred = true
            onException(e)
        }
    }

    override fun close() {
        try {
            super.close()
        } catch (e: IOException) {
            hasErrorOccurred = true
            onException(e)
        }
    }
}
