/*
 * Groups usage events that arrive on a serialized subject, uploads each group as one deflated form
 * POST, and falls back to a file cache when an upload fails. A debounce on the same stream marks
 * group boundaries. Each closed buffer is serialized, URL-encoded as a `data` field and deflated,
 * then sent through OkHttp. Failed or non-success uploads are appended to a cache file, and
 * `networkBecameAvailable` reads and deletes that file and uploads its contents as a single batch.
 * Subclasses supply the URL, the serialization and parsing, and the `onUsageEventsSent` callback,
 * and events are recycled once their request finishes.
 */
package flipboard.toolbox.usage

import android.content.Context
import app.math.UrlUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import app.rx.ApiSubscriber
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Deals with sending usage events to our usage server, caching events if necessary.
 */
abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {},
        private val logToServer: (e: Throwable, msg: String?) -> Unit) {
    // The default getter throws, so a subclass must override it before the first upload builds its
    // request.
    open val usageUrl: String get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")

    // Each cached event is written followed by a newline, appended by `addToCache` and consumed by
    // `getAndEmptyCache`.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")
    // `toSerialized` lets `submit` be called from several threads while keeping the emissions that
    // the buffer and debounce operators see in sequence.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    // Running total of request plus response body lengths over finished uploads. An unknown or
    // missing length counts as zero.
    val bytesTransferred = AtomicLong()
    // Zone and DST offsets are in milliseconds, so dividing by 60 and then 1000 gives minutes; for
    // example, 3,600,000 becomes 60. The value is read once, at construction.
    val utcOffsetMinutes: Int = Calendar.getInstance().run {
        get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)
    } / 60 / 1000

    abstract val version: String?

    open val variant: String? = null

    open val runningExperiments: String? = null

    open val contentGuideEdition: String? = null

    open val sessionId: String? = null

    abstract val productType: UsageEvent.ProductType

    open val fromBriefing: Boolean? = null

    open val appMode: String? = null

    open val userId: Long = 0

    open val network: String? = null

    open val networkOperatorName: String? = null

    open val activatedVersion: String? = null

    open val udid: String? = null

    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    open val referringCampaign: String? = null

    open val isInDarkTheme: Boolean = false

    init {
        // This stream emits only after `GROUPING_TIME` ms pass with no new event, and each such
        // emission closes the current buffer.
        val debounced = eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS)
        // The buffer collects every event since the previous boundary. Five events 200 ms apart
        // therefore become one list, sent about one second after the last of them.
        eventBus.buffer(debounced)
                .map(this::deflate)
                .subscribe { upload(it.first, it.second) }
    }

    // The whole list is serialized once, put in a `data` form field, and its UTF-8 bytes are
    // deflated. The same list is returned alongside the bytes so that `upload` can cache or
    // recycle it.
    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val serialized = serialize(usageEvents)
        val usageFormUrlEncoded = "data=" + UrlUtils.encodeUrlQuietly(serialized)
        val deflatedBytes: ByteArray = UrlUtils.deflate(usageFormUrlEncoded.encodeToByteArray())
        return Pair(usageEvents, deflatedBytes)
    }

    /**
     * Get all cached UsageEvents from the cache file, and empty the file's contents.
     */
    private fun getAndEmptyCache(): List<UsageEvent> {
        // Stays empty when no cache file exists, and `upload` then sends nothing.
        var usageEvents = emptyList<UsageEvent>()

        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use { inputStream ->
                usageEvents = readValues(inputStream).toList()
                // If the delete fails, the events just read stay in the file and are read again on
                // the next call.
                usageCacheFile.delete()
            }
        }

        return usageEvents
    }

    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>

    private fun getSimpleString(usageEvent: UsageEvent): String {
        return "${usageEvent.event_category}/${usageEvent.event_action}"
    }

    private fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // A batch from an empty cache stops here without a request.
        if (usageEvents.isEmpty()) return

        val request = Request.Builder()
                .url(usageUrl)
                .addHeader("Content-Encoding", "deflate")
                .post(deflatedBytes.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()))
                .build()

        // Callbacks run on OkHttp's threads, so `addToCache` may be entered from several of them
        // at once. `@Synchronized` serializes those appends.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                addToCache(usageEvents) // Add events to cache to be sent when we are next connected.
                UsageEvent.recycle(usageEvents)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    addToCache(usageEvents) // Add events to cache to be sent when we are next connected.
                } else {
                    onUsageEventsSent(usageEvents)
                }
                // `contentLength` is -1 when unknown, and a null body also falls back to -1;
                // `maxOf` clamps both to 0. A 512-byte request with an unknown response length
                // adds 512.
                bytesTransferred.addAndGet(maxOf(0L, response.request.body?.contentLength() ?: -1L) + maxOf(0L, response.body?.contentLength() ?: -1L))
                // Recycling comes after the cache write or `onUsageEventsSent`, because both still
                // read the list.
                UsageEvent.recycle(usageEvents)
                response.body?.close()
            }
        })
    }

    /**
     * Events that failed on the first attempt are added to the cache and retried the next time the
     * phone has network access.
     */
    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Opened in append mode, so events cached by earlier failures are kept.
            FileOutputStream(usageCacheFile, true).use { outputStream ->
                for (event in usageEvents) {
                    serialize(event, outputStream)
                    outputStream.write('\n'.code)
                }
            }
        } catch (e: IOException) {
            // When writing fails, only a count and category/action pairs are logged, and these
            // events are not retried.
            logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}")
        }

    }

    /**
     * Call when we have a network connection, so cached events are sent.
     */
    fun networkBecameAvailable() {
        Observable.just(1) // Just a dummy observable to get everything on the background thread.
                .subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map(this::deflate)
                .doOnNext { upload(it.first, it.second) }
                .subscribe(ApiSubscriber())
    }

    /**
     * Sends [usageEvent] in a request of its own at once, instead of batching it with the events
     * that arrive within the grouping time.
     */
    fun submitAlone(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        // Bypasses `eventBus`, so there is no grouping delay. A failure while deflating is
        // reported to `logToServer`.
        Observable.just(listOf(usageEvent))
                .subscribeOn(Schedulers.io())
                .map(this::deflate)
                .subscribe({ upload(it.first, it.second) }, { logToServer(it, "Missed ${getSimpleString(usageEvent)}") })
        // Forwarded on the caller's thread right away, whatever the upload's outcome.
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        // The upload follows later, once the grouping window closes.
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    companion object {
        /**
         * Milliseconds of silence that end a batch.
         */
        private const val GROUPING_TIME: Long = 1000

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            // Debug wins over Flipster: with both set, version "5.1" and code 42 give "5.1-42d".
            val buildType = when {
                isDebugBuild -> "d"
                isFlipsterBuild -> "b"
                else -> ""
            }
            return "$versionName-$versionCode$buildType"
        }
    }
}
