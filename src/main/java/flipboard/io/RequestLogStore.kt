/*
 * Records API traffic for debugging through an OkHttp interceptor and keeps the records as JSON
 * files in the app cache. For each request, the interceptor builds a RequestLogEntry from the
 * request and its response, including a decoded copy of the body, then passes it to writeEntry.
 * writeEntry saves the entry and prunes the directory to the 50 most recently modified files.
 * loadEntries reads the files back, newest first. The directory is only created when a log is
 * first written or read.
 */
package flipboard.io

import okhttp3.Response
import okhttp3.Interceptor
import android.util.Log
import androidx.collection.ArrayMap
import com.google.gson.reflect.TypeToken
import flipboard.json.Json
import flipboard.model.RequestLogEntry
import flipboard.service.AppManager
import flipboard.util.AppLog
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Saves request logs to disk and caps how many are kept.
 */
class RequestLogStore {
    /**
     * Resolved on first use, so the cache directory is created only when an entry is written or
     * loaded.
     */
    private val logDirectory = lazy(::createLogDirectory)

    /** Writes a [RequestLogEntry] for each API request that gets a response. */
    private val loggingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val entry = RequestLogEntry()
            entry.url = request.url.toString()
            entry.startTimeUTC = System.currentTimeMillis()
            // Holds a failure from proceed so that logging can finish before the exception is
            // rethrown at the end; result is null in that case.
            var exception: IOException? = null
            val result: Response? = try {
                val proceeded = chain.proceed(request)
                // Takes the URL from the response's request, which can differ from the original
                // one, for example after the chain follows a redirect.
                entry.url = proceeded.request.url.toString()
                proceeded
            } catch (ex: IOException) {
                exception = ex
                null
            }
            // Only responses for which isFlipboardApiRequest holds are logged; failed calls skip
            // logging and go straight to the rethrow.
            if (entry.isFlipboardApiRequest() && result != null) {

                val response = result

                try {
                    entry.flJobId = AppManager.instance.networkManager.getFlJobId(response)
                    entry.httpMethod = request.method
                    if (exception != null) {
                        entry.response = ArrayMap<String, Any?>().apply { put("exception", exception) }
                    } else {
                        entry.statusCode = response.code
                        // peekBody buffers a copy of the whole body, so the response returned to
                        // the caller still has its body unread.
                        val responseBody = response.peekBody(Long.MAX_VALUE)
                        // This is the size of the body as received, before any decoding below.
                        entry.responseSizeBytes = responseBody.contentLength()
                        val inputStream = responseBody.byteStream()
                        val contentEncoding = response.header("Content-Encoding")

                        // gzip and deflate are decoded; any other encoding is read as-is rather
                        // than failing.
                        val input = if (contentEncoding != null) {
                            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                                GZIPInputStream(inputStream)
                            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                                InflaterInputStream(inputStream)
                            } else {
                                inputStream
                            }
                        } else {
                            inputStream
                        }

                        // updateFeed responses are read one item at a time.
                        if (entry.url.contains("updateFeed")) {
                            // Parses each element as a Map, so one bad element doesn't stop the
                            // loop.
                            val streamedItemsIterator = Json.fromJsonStreamingGson(
                                input,
                                object : TypeToken<Map<*, *>>() {}
                            )
                            try {
                                val items = mutableListOf<Any?>()
                                while (streamedItemsIterator.hasNext()) {
                                    try {
                                        items.add(streamedItemsIterator.next())
                                    } catch (e: NoSuchElementException) {
                                        // Log and keep reading.
                                        val currentLog = AppLog.defaultLog
                                        if (currentLog.isEnabled) {
                                            Log.e(
                                                if (currentLog === AppLog.mainLog) AppLog.tag else AppLog.tag + ": " + currentLog.name,
                                                "No Such Element exception parsing network request response for debugging",
                                                e
                                            )
                                        }
                                    }
                                }
                                entry.response = ArrayMap<String, Any?>().apply { put("streamed", items) }
                            } catch (oom: OutOfMemoryError) {
                                if (AppLog.mainLog.isEnabled) {
                                    Log.e(AppLog.tag, "Out of memory parsing network request response for debugging", oom)
                                }
                                entry.response = ArrayMap<String, Any?>().apply { put("client-side error", "out of memory while parsing for this log entry") }
                            } finally {
                                // Runs both on success and after an out-of-memory error, so the
                                // stream is always released.
                                streamedItemsIterator.close()
                            }
                        } else {
                            // Any other response is parsed in one pass as a single JSON object.
                            entry.response = Json.readStream(input, object : TypeToken<Map<String, Any>>() {})
                        }
                    }
                } catch (e: Exception) {
                    // Any read or parse failure becomes a "client-side error" entry with its
                    // message, so the entry is still written.
                    if (AppLog.mainLog.isEnabled) {
                        Log.d(AppLog.tag, "Request was: ${entry.url}", e)
                    }
                    entry.response = ArrayMap<String, Any?>().apply { put("client-side error", e.message) }
                }
                entry.finished = true
                writeEntry(entry)
            }

            if (exception != null) {
                // Rethrows the original IOException, so callers see the same failure as they would
                // without this interceptor.
                throw exception
            }
            // Not null here, because a null exception means proceed returned normally.
            return result!!
        }

    }

    val interceptor: Interceptor
        get() = loggingInterceptor

    /**
     * Synchronized so that concurrent requests don't interleave writing and pruning.
     */
    @Synchronized
    private fun writeEntry(logEntry: RequestLogEntry) {
        // Names the file by start time, then write time: a request started at 1000 and written at
        // 1250 gives "1000-1250.json".
        val file = File(logDirectory.value, "${logEntry.startTimeUTC}-${System.currentTimeMillis()}.json")
        file.delete()
        Json.writeFile(logEntry, file)

        // Keep the 50 newest files.
        val files = logDirectory.value.listFiles()
        if (files != null) {
            // Sorts files newest first by modification time, keeps the first 50 and deletes the
            // rest; with 53 files, the 3 oldest are removed.
            files.sortedByDescending { it.lastModified() }
                    .drop(50)
                    .forEach { it.delete() }
        }
    }

    fun loadEntries(): List<RequestLogEntry> {
        // Returns entries newest first; files that fail to parse are skipped, and an unlistable
        // directory gives an empty list.
        return logDirectory.value.listFiles()?.sortedByDescending { it.lastModified() }?.mapNotNull { f ->
            Json.readFileAs(f, RequestLogEntry::class.java)

        } ?: emptyList()
    }

    companion object {
        private fun createLogDirectory(): File {
            val logDir = File(AppManager.instance.context.cacheDir, "requestLogs")
            // A plain file at this path would block mkdirs, so it is deleted first.
            if (logDir.isFile) {
                logDir.delete()
            }
            logDir.mkdirs()
            return logDir
        }
    }
}
