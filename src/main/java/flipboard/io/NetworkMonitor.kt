package flipboard.io

import okhttp3.Request
import okhttp3.Response
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import io.reactivex.rxjava3.core.Observable
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import app.math.AnalyticsSession
import app.math.DisplayUtils
import app.rx.EventSubject
import flipboard.model.BoardsResponse
import flipboard.service.FlapApi
import flipboard.service.FlipboardManager
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Keeps track of the network state and builds the HTTP client.
 */
class NetworkMonitor(
        private val prefs: SharedPreferences,
        private val log: (String) -> Unit,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context, pingInterval: Long
) {
    private var metered: Boolean = false
    private var wifi: Boolean = false
    /**
     * Stored in prefs under "mobile_data". Null removes the key, so the next start reads the
     * "enabled" default.
     */
    var mobileDataMode: String? = null
        set(v) {
            // Assigning the same value again writes nothing and emits no event.
            if (field == v) {
                return
            }
            field = v
            if (v == null) {
                prefs.edit().remove("mobile_data").apply()
            } else {
                prefs.edit().putString("mobile_data", v).apply()
            }
            // Any real mode change notifies listeners, because switching to "disabled" can make
            // the network unusable.
            connectionListeners.emit(if (isConstrained()) NetworkAvailableEvent(isOnWifi()) else NetworkUnavailableEvent())
        }
    private var connected: Boolean = true
    private var paused: Boolean = false
    private val connectionListeners = EventSubject<ConnectionState>()
    val client: OkHttpClient
    private val random = java.util.Random()
    private val idChars = "abcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * Generates a request id made of "a-" followed by 8 random characters.
     */
    @Synchronized
    fun generateRequestId(): String {
        val requestId = StringBuilder(10)
        requestId.append("a-")
        // 36 possible characters in each of 8 places gives 36^8 ids, about 2.8e12.
        for (i in 0 until 8) requestId.append(idChars[random.nextInt(idChars.length)])
        return requestId.toString()
    }

    /**
     * Depends on network connection
     */
    fun isConnected(): Boolean {
        return connected
    }

    fun getFlJobId(response: Response?): String? {
        // Returns null when there is no response or the header is missing.
        return if (response != null) response.header("FL-JOB-ID") else null
    }

    init {
        // Starts paused unless an analytics session is already active.
        this.paused = !AnalyticsSession.isActive()
        // Runs the setter, so it writes the value back to prefs and emits an initial state event.
        mobileDataMode = prefs.getString("mobile_data", "enabled")

        val clientBuilder = OkHttpClient.Builder()

        // The client keeps only cookies from the API hosts, and only in memory.
        clientBuilder.cookieJar(ApiCookieJar())

        clientBuilder.interceptors().addAll(interceptors)
        clientBuilder.networkInterceptors().addAll(networkInterceptors)
        clientBuilder.pingInterval(pingInterval, TimeUnit.SECONDS)

        client = clientBuilder.build()

        // Monitor network changes.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    // A failed lookup is treated like a missing service.
                    var cm: ConnectivityManager? = try {
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (ex: Exception) {
                        null
                    }

                    if (cm != null) {
                        // Metered changes don't emit an event by themselves; only the updateState
                        // call below can emit one.
                        setMetered(cm.isActiveNetworkMetered())
                        val ni = cm.getActiveNetworkInfo()
                        val wifi = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI
                        // No active network info means disconnected.
                        val networkAvailable = ni != null
                        updateState(networkAvailable, isPaused(), wifi)
                    } else {
                        // Without a connectivity manager, assume a connected non-wifi network.
                        updateState(true, isPaused(), false)
                    }
                }
            }
        }, IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) })
    }

    /**
     * Creates a request builder that accepts gzip and deflate encoded responses.
     */
    fun createRequestBuilder(): Request.Builder {
        val clientRequestBuilder = Request.Builder()

        // Responses may then arrive compressed; openResponseStream decodes them.
        clientRequestBuilder.header("Accept-Encoding", "gzip, deflate")

        return clientRequestBuilder
    }

    fun isOnDemandMode(): Boolean {
        // A "disabled" mode also counts as on-demand when not on wifi.
        return !isOnWifi() && (mobileDataMode == "ondemand" || mobileDataMode == "disabled")
    }

    /**
     * @return true if the mobile data mode is "ondemand_video_only" and wifi isn't in use
     */
    fun isOnDemandVideoOnly(): Boolean {
        return !isOnWifi() && mobileDataMode == "ondemand_video_only"
    }

    fun resume() {
        updateState(connected, false, wifi)
    }

    fun pause() {
        updateState(connected, true, wifi)
    }

    @Synchronized
    fun updateState(connected: Boolean, paused: Boolean, wifi: Boolean) {
        // Listeners hear about it only when one of the three flags actually changed.
        val changed = this.connected != connected || this.paused != paused || this.wifi != wifi
        this.connected = connected
        this.paused = paused
        this.wifi = wifi

        if (changed) {
            // An available event goes out only when the network is usable and not paused.
            connectionListeners.emit(if (isConstrained()) NetworkAvailableEvent(isOnWifi()) else NetworkUnavailableEvent())
        }
    }

    fun setMetered(value: Boolean) {
        metered = value
    }

    fun isMetered(): Boolean {
        return metered
    }

    /**
     * Open a stream for reading a response. Handles the gzip and deflate Content-Encodings.
     */
    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        if (DisplayUtils.isMainThread()) {
            // Only a warning; the stream still opens on the main thread.
            IOException("warning: opening connection on UI thread").printStackTrace()
        }

        if (response == null) {
            throw IOException("null response")
        }

        val entity = response.body ?: throw IOException("null response entity")

        log("request input " + response.request.url)

        val inputStream = entity.byteStream()
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null) {
            if (contentEncoding.equals("gzip", ignoreCase = true)) {
                return GZIPInputStream(inputStream)
            } else if (contentEncoding.equals("deflate", ignoreCase = true)) {
                return InflaterInputStream(inputStream)
            } else {
                // Unknown encodings fail here, because passing the raw bytes on would give corrupt
                // data to the reader.
                throw IOException("unknown content encoding: $contentEncoding")
            }
        }

        return inputStream
    }

    val networkType: String
        get() = if (!isNetworkUsable()) {
            "none"
        } else if (isOnWifi()) {
            "wifi"
        } else {
            "mobile"
        }

    val stateObservable: Observable<ConnectionState>
        get() = connectionListeners.asObservable()

    fun isPaused(): Boolean {
        return paused
    }

    /**
     * `true` if the network is usable and the monitor isn't paused.
     */
    fun isConstrained(): Boolean {
        // Returns true only when connected, wifi or mobile data is allowed, and the monitor isn't
        // paused.
        return isNetworkUsable() && !isBackgroundPaused
    }

    /**
     * On wifi the mobile data mode is ignored. Off wifi, only "disabled" blocks use.
     */
    fun isNetworkUsable() = connected && (wifi || "disabled" != mobileDataMode)

    val isBackgroundPaused: Boolean
        get() = paused

    fun isOnWifi(): Boolean {
        return connected && wifi
    }

    fun logWebRequest(url: String) {
        // Requests to the metrics endpoint aren't logged.
        if (url.startsWith("https://metrics.service.example/")) {
            return
        }
        log("web request: $url")
    }

    /**
     * `true` while the network can be used: connected, and not blocked by the mobile data setting.
     */
    val isOnline: Boolean
        get() = isNetworkUsable()

    /** [isConnected], for Kotlin callers that read it as a property. */
    val isConnected: Boolean
        @JvmName("isConnectedProperty")
        get() = isConnected()

    /** [isMetered], for Kotlin callers that read it as a property. */
    val isMetered: Boolean
        @JvmName("isMeteredProperty")
        get() = isMetered()

    /** [isOnWifi], for Kotlin callers that read it as a property. */
    val isOnWifi: Boolean
        @JvmName("isOnWifiProperty")
        get() = isOnWifi()

    /** [isNetworkUsable], for Kotlin callers that read it as a property. */
    val isNetworkUsable: Boolean
        @JvmName("isNetworkUsableProperty")
        get() = isNetworkUsable()

    /** [isConstrained], for Kotlin callers that read it as a property. */
    val isConstrained: Boolean
        @JvmName("isConstrainedProperty")
        get() = isConstrained()

    /**
     * "wifi", "mobile" or "none", as sent with usage events and ad requests.
     */
    val connectionType: String
        get() = networkType

    /**
     * The stored mobile data mode: "enabled", "ondemand", "ondemand_video_only" or "disabled".
     */
    fun mobileDataSetting(): String? = mobileDataMode

    /**
     * Off wifi with the mobile data mode "ondemand" or "disabled", so content is not loaded
     * without the user asking.
     */
    fun isRestricted(): Boolean = isOnDemandMode()

    fun isCellularRestricted(): Boolean = isOnDemandMode()

    /**
     * Off wifi with the mobile data mode "ondemand_video_only", so only video waits for the user.
     */
    fun isLimited(): Boolean = isOnDemandVideoOnly()

    /**
     * Every change of the usable state, as NetworkAvailableEvent or NetworkUnavailableEvent.
     */
    fun connectionEvents(): Observable<ConnectionState> = stateObservable

    fun connectionStates(): Observable<ConnectionState> = stateObservable

    fun connectionState(): Observable<ConnectionState> = stateObservable

    /**
     * The client with the app's interceptors; the API client adds its own on top of it.
     */
    fun getBaseHttpClient(): OkHttpClient = client

    fun getHttpClient(): OkHttpClient = client

    fun httpClient(): OkHttpClient = client

    /** The base client, for callers that build their own client from it (newBuilder). */
    fun clientBuilder(): OkHttpClient = client

    /**
     * A new job id for each request, sent as "jobid" so one request can be traced on the server.
     */
    fun getJobId(): String = generateRequestId()

    fun newRequestBuilder(): Request.Builder = createRequestBuilder()

    @Throws(IOException::class)
    fun getBodyStream(response: Response?): InputStream = openResponseStream(response)

    /**
     * A page loading in one of the app's web views; it is logged like any other web request.
     */
    fun notifyPageStarted(url: String) {
        logWebRequest(url)
    }

    fun onUrlLoading(url: String) {
        logWebRequest(url)
    }

    /**
     * The Flap API of the app's API client.
     */
    val api: FlapApi
        get() = FlipboardManager.instance.contentService.getApiService()

    /**
     * All boards of the current user; the local board sections are updated from the response.
     */
    fun loadBoards(): Observable<BoardsResponse> = FlipboardManager.instance.contentService.fetchBoards()

    companion object
}
