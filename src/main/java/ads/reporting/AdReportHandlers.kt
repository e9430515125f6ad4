/*
 * RxJava consumers for the two network steps of reporting an ad: the report call and the later
 * upload of its data. The success handlers check the answer itself, because a delivered response
 * can still mean failure. The error handlers only get throwables from calls that failed outright.
 * Every failure ends as a non-fatal crash report.
 */
package ads.reporting

import android.view.View
import app.ads2.CrashReporter
import flipboard.model.AdReportingBody
import flipboard.model.FeedItem
import flipboard.model.flapresponse.AdReportResponse
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Handles the server's answer to an ad report: the reported ad is hidden, and when the report asked
 * for a signed upload URL and got one, the ad's data and a screenshot of its view go up to that URL.
 */
internal class AdReportSuccessHandler(
    private val report: AdReportingBody,
    private val shouldUpload: Boolean,
    private val contentView: View,
    private val ad: FeedItem,
    private val reason: AdReportReason
) : Consumer<AdReportResponse> {
    override fun accept(response: AdReportResponse) {
        AdManager.log.d("Ad report sent, success: ${response.success}, code: ${response.code}")
        // A delivered answer with success false stops here, so the ad stays in the feed and
        // nothing is uploaded.
        if (!response.success) {
            CrashReporter.logException(RuntimeException("Ad report failed, code ${response.code}"))
            return
        }
        // The reported ad leaves the feed.
        FlipboardManager.instance.user.hideItem(ad)
        val uploadUrl = response.presignedUrl
        // Both conditions must hold: the caller asked for the upload, and the server returned a
        // URL. If the URL is missing, the upload is skipped without any log.
        if (shouldUpload && uploadUrl != null) {
            AdHelper.uploadReportWithScreenshot(uploadUrl, contentView, ad, report, reason)
        }
    }
}

/** A report that did not reach the server is recorded as a non-fatal error. */
internal object AdReportErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        CrashReporter.logException(error, "Failed to report ad")
    }
}

/** Records how the upload of a reported ad's data ended. */
internal class AdInfoUploadSuccessHandler(private val uploadUrl: String) : Consumer<Response<ResponseBody>> {
    override fun accept(response: Response<ResponseBody>) {
        // Retrofit delivers non-2xx answers here as well, so isSuccessful decides the outcome. The
        // upload URL goes into the crash report.
        if (response.isSuccessful) {
            AdManager.log.d("Ad report data uploaded")
        } else {
            CrashReporter.logException(RuntimeException("Ad report upload failed with HTTP ${response.code()}"), uploadUrl)
        }
    }
}

/** An upload that did not reach the server is recorded as a non-fatal error. */
internal object AdInfoUploadErrorHandler : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        CrashReporter.logException(error, "Failed to upload ad info to S3")
    }
}
