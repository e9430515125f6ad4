package flipboard.json

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException

/**
 * Streams consecutive JSON objects from one reader, decoding each with the given type.
 */
internal class JsonObjectIterator<T>(private val jsonReader: JsonReader,
                                     private val gson: Gson,
                                     private val type: TypeToken<T>) : CloseableIterator<T> {
    /**
     * Once set, hasNext always reports false, even if data remains.
     */
    private var closed = false

    override fun close() {
        closed = true
        try {
            jsonReader.close()
        } catch (ignored: IOException) {
        }
    }

    override fun hasNext(): Boolean {
        var hasNext = false
        try {
            // Peeks without consuming; only an upcoming object start counts as another item.
            if (!closed && JsonToken.BEGIN_OBJECT == jsonReader.peek()) {
                hasNext = true
            }
        } catch (ignored: IOException) {
            // Ignore, we simply aren't able to keep reading.
        }

        return hasNext
    }

    override fun next(): T {
        // This could throw a whole bunch of exceptions, the same way any incorrect Gson use would.
        return gson.fromJson<T>(jsonReader, type)
    }
}
