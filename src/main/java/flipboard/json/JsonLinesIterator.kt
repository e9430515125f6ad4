/*
 * Iterates a reader holding one JSON value per line, parsing each line as type through Json; close
 * releases the reader and ignores any IOException.
 */
package flipboard.json

import java.io.BufferedReader
import java.io.IOException
import java.util.NoSuchElementException

internal class JsonLinesIterator<T>(private val reader: BufferedReader, private val type: Class<T>) : CloseableIterator<T> {
    override fun close() {
        try {
            reader.close()
        } catch (ignored: IOException) {
        }
    }

    override fun hasNext(): Boolean {
        try {
            reader.mark(1)
            // read() returns -1 at end of stream, so mark(1) and reset peek one character without
            // consuming it.
            val hasNext = reader.read() > 0
            reader.reset()
            return hasNext
        } catch (ignored: IOException) {
            // Ignore, we simply aren't able to keep reading.
        }

        return false
    }

    override fun next(): T {
        try {
            // A line that parses to null, or an IOException, is reported as
            // NoSuchElementException.
            return Json.fromStringAs<T>(reader.readLine(), type) ?: throw NoSuchElementException()
        } catch (ignored: IOException) {
            throw NoSuchElementException()
        }
    }
}
