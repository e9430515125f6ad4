/*
 * Fetches bloom filter deal lists and filter files over the network, turning every failure into a
 * logged warning and a null or false result instead of an exception. getDeals and getActiveDeals
 * are suspend calls through the service of the base url. downloadFile is a blocking OkHttp call
 * that writes into the filter directory and reports through its callback. downloadFile uses its
 * own lazily built OkHttp client, separate from that service.
 */
package app.ats.bloom

import android.app.DownloadManager
import android.content.ContentResolver
import app.consent2.logWarning
import app.network.BaseUrl
import ats.helper.AtsConfigState
import com.selmemex.ats.model.BloomFilterResponse
import com.selmemex.ats.model.LRAtsConfiguration
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Talks to the bloom filter service at [retrofitClient]: lists the placement's deals (with the
 * configuration's api key) and downloads a deal's filter file into [filterDirectory].
 */
class BloomFilterDownloader(
    private val configurationService: AtsConfigState?,
    private val configuration: LRAtsConfiguration?,
    private val retrofitClient: BaseUrl,
    private val downloadManager: DownloadManager?,
    private val contentResolver: ContentResolver?,
    private val filterDirectory: File
) {
    /**
     * Built on the first download and then reused, so all later downloads share its connection
     * pool.
     */
    private val httpClient by lazy { OkHttpClient() }

    fun getFilterDirectory(): File = filterDirectory

    /** Every deal the service lists; null when the list can't be had. */
    suspend fun getDeals(): List<BloomFilterResponse?>? {
        return try {
            // The api key is sent as null when there is no configuration.
            val response = retrofitClient.getService().getDeals(configuration?.getApiKey())
            // A successful response may still carry a null body, which is returned as is.
            if (response.isSuccessful) response.body() else {
                logWarning("Unable to get the deals: HTTP ${response.code()}")
                null
            }
        } catch (e: Exception) {
            // Network and parsing failures end up here too, so callers get a list or null, not an
            // exception.
            logWarning("Unable to get the deals: ${e.message}")
            null
        }
    }

    /** The deals in use (status "active"); null when the list can't be had. */
    suspend fun getActiveDeals(): List<BloomFilterResponse?>? = getDeals()?.filter { it?.isActive() == true }

    /**
     * Downloads the file at [url] into the filter directory (named after the url's last segment)
     * and reports whether it worked and the file's path.
     */
    fun downloadFile(url: String, onResult: (downloaded: Boolean, fileName: String?) -> Unit) {
        val file = File(filterDirectory, url.substringAfterLast('/'))
        try {
            // Creates any missing directories; an existing directory is left as it is.
            filterDirectory.mkdirs()
            // execute() blocks the calling thread, and use closes the response even when copying
            // throws.
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    logWarning("Unable to download the bloom filter $url: HTTP ${response.code}")
                    onResult(false, null)
                    // Returns from downloadFile itself, so the success callback below is skipped;
                    // nothing has been written to the file at this point.
                    return
                }
                // Opening the output stream truncates any file already there, so an older filter
                // of the same name is overwritten.
                file.outputStream().use { body.byteStream().copyTo(it) }
            }
            onResult(true, file.absolutePath)
        } catch (e: Exception) {
            logWarning("Unable to download the bloom filter $url: ${e.message}")
            // Removes a partly written file, so a failed download leaves no file under that name.
            file.delete()
            onResult(false, null)
        }
    }
}
