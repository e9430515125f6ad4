/*
 * After a page finishes loading, passes the reader document's payload to the page's loadDocument
 * script as JSON. It also intercepts every link navigation and emits it as an event.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.rx.EventSubject
import flipboard.json.Json
import flipboard.model.ReaderDocument

class ReaderWebViewClient(private val context: Context) : WebViewClient() {

    /**
     * Must be set before the page finishes loading; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        view.evaluateJavascript("loadDocument(${Json.toJson(readerDocument.payload?.document)})", null)
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        urlEvents.emit((ReaderUrl(request.url.toString())))
        // Returning true blocks the WebView's own navigation.
        return true
    }

    companion object {
        /**
         * Lives in the companion object, so every client instance emits into this one shared
         * stream.
         */
        val urlEvents = EventSubject<ReaderUrl>()
    }
}
