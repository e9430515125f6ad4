package app.ads2

import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import app.math.RxUtils
import app.rx.ObserverAdapter
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.getSettingsPreferences
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.Request

object VideoSourceResolver {
    /**
     * 24 hours: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private const val CACHE_WINDOW_MILLIS: Long = (1000 * 60 * 60 * 24).toLong()

    enum class VideoSourceType(val usageName: String) {
        NATIVE("watchview"),           // Native video player
        YOUTUBE_APP("youtubeApp"),     // YouTube app
        YOUTUBE_WEBVIEW("youtubeWebview"), // YouTube webview
        WEBVIEW("webview"),            // Generic webview
        INVALID("invalid")             // Invalid URL
    }

    /**
     * Whether video ads may start by themselves: the account is eligible for video and the app is
     * online.
     */
    @JvmStatic
    fun isEligibleToAutoplayVideoAds(): Boolean {
        return isAccountEligible && FlipboardManager.instance.networkManager.isConnected()
    }

    @JvmStatic
    val isAccountEligible: Boolean
        get() {
            return !FlipboardManager.instance.networkManager.isRestricted() &&
                !FlipboardManager.instance.networkManager.isLimited()
        }

    private fun fetchSetCookieDomains(): Set<String> {
        val request = Request.Builder()
            .url("https://c.ms.newsreader.example/c")
            .build()

        val domainSet: MutableCollection<String> = LinkedHashSet<String>()
        // execute() blocks, so this must run off the main thread, as refreshFtvCache does.
        FlipboardManager.instance.contentService.httpClient.newCall(request).execute().use { response ->
            for (cookieString in response.headers.values("Set-Cookie")) {
                if (cookieString.contains("Domain=ms.newsreader.example")) {
                    // Keeps only the name=value pair before the first semicolon; a LinkedHashSet
                    // drops duplicates and keeps the order they arrived in.
                    domainSet.add(cookieString.split(';')[0])
                }
            }
        }
        return domainSet.toSet()
    }

    fun getSavedFtvSet(): Set<String>? {
        return getSettingsPreferences().getStringSet("pref_key_ftv_c_set", null)
    }

    /**
     * Determines the video source type based on the video URL and metadata.
     *
     * Returns INVALID when the video URL is null, or when a URL on the own host
     * can't be played natively.
     *
     * @param videoUrl The video URL to analyze
     * @param mimeType The MIME type from video metadata
     * @param service The video service (youtube, flipboard, etc.)
     * @param h264Url The H.264 video URL if available
     * @return The appropriate VideoSourceType for this video
     */
    fun resolveSourceType(
        videoUrl: String?,
        mimeType: String?,
        service: String?,
        h264Url: String?
    ): VideoSourceType {
        // invalid
        if (videoUrl == null) {
            return VideoSourceType.INVALID
        }

        val videoUri = videoUrl.toUri()
        val host = videoUri.host

        // youtube
        if ("youtube" == service || (host != null && host.contains("youtube.com"))) {
            // Player mode 1 means the app; any other value falls back to the webview.
            val prefAppMode = YouTubePlayerSettings.getPlayerMode()
            return if (prefAppMode == 1) VideoSourceType.YOUTUBE_APP else VideoSourceType.YOUTUBE_WEBVIEW
        }

        // native
        if ("flipboard" == service) {
            if (h264Url != null) {
                return VideoSourceType.NATIVE
            }
            if (isPlayableFile(videoUri, mimeType)) {
                return VideoSourceType.NATIVE
            }
        }

        // links on the own host that can't be played natively are invalid
        if (host != null && host.contains("newsreader.example")) {
            return VideoSourceType.INVALID
        }

        // use webview
        return VideoSourceType.WEBVIEW
    }


    fun isPlayableFile(videoUri: Uri, mimeType: String?): Boolean {
        for (extension in ConfigManager.getConfig().allowedVideoFileExtensions) {
            val path = videoUri.path
            // Matches against the path only, so a query string doesn't hide the extension; the
            // extensions are compared case-sensitively.
            if (path != null && path.endsWith(extension)) {
                return true
            }
        }

        return mimeType != null && ConfigManager.getConfig().allowedVideoMimeTypes.contains(mimeType)
    }

    fun refreshFtvCache(forceFetch: Boolean) {
        if (FlipboardManager.instance.user.isLoggedIn()) {
            val lastFetchTimestamp = getSettingsPreferences().getLong("pref_key_ftv_c_last_fetch_timestamp", 0L)

            // Fetches when forced, when no set is saved or it is empty, or when the last fetch was
            // 24 hours ago or more; a saved timestamp of 0 always counts as expired.
            val shouldFetch = forceFetch ||
                getSavedFtvSet().isNullOrEmpty() ||
                System.currentTimeMillis() - lastFetchTimestamp >= CACHE_WINDOW_MILLIS

            if (shouldFetch) {
                val observable = Observable.fromCallable { fetchSetCookieDomains() }
                // The fetch runs in the background and the result is saved on the main thread;
                // ObserverAdapter is the subscriber for the errors.
                RxUtils.observeOnMain(RxUtils.subscribeOnBackground(observable))
                    .doOnNext(FtvSetSaver)
                    .subscribe(ObserverAdapter<Set<String>>())
            }
        }
    }

    internal object FtvSetSaver : Consumer<Set<String>> {
        override fun accept(domainSet: Set<String>) {
            getSettingsPreferences().edit {
                // The set and the timestamp are written in one edit, so they are saved together.
                putStringSet("pref_key_ftv_c_set", domainSet)
                putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
            }
        }
    }
}
