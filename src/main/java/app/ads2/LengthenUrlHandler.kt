/*
 * Sends a lengthened short-link answer to a destination. isValid checks the server response first.
 * open then tries the deep link through the app's URL handler, then the long URL through the same
 * handler, and finally gives that URL to any activity that can view it.
 */
package app.ads2

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler
import flipboard.util.FlipLog

/**
 * Opens what a short link (flip.it) stands for, once the server has lengthened it: the app's own
 * deep link when the answer has one, else the long URL, which the app opens itself when it is one
 * of its own pages and the browser otherwise.
 */
object LengthenUrlHandler {

    /** A successful answer with somewhere to go. */
    @JvmStatic
    fun isValid(response: LengthenURLResponse?): Boolean {
        // A null response and a response without a result are both invalid.
        val result = response?.result ?: return false
        return response.success && (!result.link.isNullOrBlank() || !result.url.isNullOrBlank())
    }

    @JvmStatic
    fun open(context: Context, result: LengthenURLResponse.Result, navFrom: String?, intent: Intent?) {
        val link = result.link
        // When the handler declines the deep link, control falls through to the long URL instead
        // of returning.
        if (!link.isNullOrBlank() && FlipboardUrlHandler.handleUrl(context, Uri.parse(link), navFrom, intent, null)) {
            return
        }
        // With no long URL, open ends without doing anything.
        val url = result.url ?: return
        val uri = Uri.parse(url)
        if (FlipboardUrlHandler.handleUrl(context, uri, navFrom, intent, null)) {
            return
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context; when no activity
            // can view the URL, the failure is only logged.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            FlipLog.mainLog.warn("nothing opens %s", url)
        }
    }
}
