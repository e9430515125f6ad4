/*
 * Drives one web view for the detail screen. An ArticleWebViewClient is installed with the
 * WebSession as its page listener. A WebChromeClient relays progress and, once a load reaches 100
 * outside reader mode, runs a script and hands the result to the session. Reader mode rewrites the
 * page in place with another script and is left by reloading. loadUrl resets the reader state and
 * the progress listener before each load.
 */
package detailviews

import android.webkit.WebChromeClient
import android.webkit.WebView
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ArticleWebViewClient
import flipboard.util.WebSession

/**
 * Loads an item's page (or a plain address) into the detail screen's web view, reports loading
 * progress, and keeps the [WebSession] that times the reader's visits to other pages. Reader mode
 * shows only the page's article element, and going back to the page leaves it.
 */
class WebDetailController(
    private val activity: FlipboardActivity,
    private val webView: FLWebView,
    private val section: Section?,
    listener: WebSession.Listener,
) {

    /** Told how far the page has loaded, 0 to 100. */
    interface ProgressListener {
        fun onReset()
        fun onProgress(newProgress: Int)
    }

    /**
     * One session for the controller's lifetime, attached as page listener to every client it
     * installs.
     */
    private val session = WebSession(listener)
    /**
     * The primary constructor's client has no source URL or item; the secondary constructor
     * replaces it.
     */
    private var client = ArticleWebViewClient(activity, null, null)
    private var progressListener: ProgressListener? = null
    /**
     * While true, finished loads skip the article check; loadUrl and leaving reader mode clear it.
     */
    private var readerMode = false

    /** Shows the item's page at once (nothing when there is no item). */
    constructor(activity: FlipboardActivity, webView: FLWebView, section: Section?, item: FeedItem?, listener: WebSession.Listener) :
        this(activity, webView, section, listener) {
        // This body runs after init, so the client built here replaces the one init installed and
        // must be wired to the session and the web view again.
        client = ArticleWebViewClient(activity, item?.sourceURL, item)
        client.setPageListener(session)
        webView.webViewClient = client
        // Loads nothing when the item or its web URL is null. This first load happens before any
        // progress listener can be set, so its reset goes unreported.
        item?.webUrl?.let { loadUrl(it) }
    }

    init {
        client.setPageListener(session)
        webView.webViewClient = client
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressListener?.onProgress(newProgress)
                // readerMode is cleared before a reload, so a page reloaded out of reader mode is
                // checked again.
                if (newProgress == 100 && !readerMode) {
                    checkReaderDocument(view)
                }
            }
        }
    }

    fun loadUrl(url: String) {
        readerMode = false
        progressListener?.onReset()
        webView.loadUrl(url)
    }

    fun setProgressListener(listener: ProgressListener) {
        progressListener = listener
    }

    fun webView(): FLWebView? = webView

    fun webSession(): WebSession? = session

    fun currentUrl(): String? = webView.url

    /** Steps back in the page history (leaving reader mode first); false when there is nothing to go back to. */
    fun goBack(): Boolean {
        // Leaving reader mode counts as a handled back step, so the page history is not touched.
        if (readerMode) {
            toggleReaderMode()
            return true
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /** Shows only the page's article, or the whole page again. */
    fun toggleReaderMode() {
        if (readerMode) {
            readerMode = false
            // Reloading rebuilds the page the script emptied; the DOM rewrite is the only change
            // to undo.
            webView.reload()
        } else {
            readerMode = true
            // There is no callback; on a page without an article element the script returns and
            // leaves the page as it was.
            webView.evaluateJavascript(SHOW_ARTICLE_ONLY, null)
        }
    }

    private fun checkReaderDocument(view: WebView) {
        // evaluateJavascript hands back the result as JSON text, so a boolean true arrives as the
        // string "true".
        view.evaluateJavascript(HAS_ARTICLE) { result ->
            session.onReaderDocumentChecked(result == "true")
        }
    }

    private companion object {
        /** True when the page marks up its story as an article with some text in it. */
        const val HAS_ARTICLE =
            "(function(){var a=document.querySelector('article');return !!a && a.innerText.length > 500;})()"

        /** Replaces the page's body with its article, set in a plain readable column. */
        const val SHOW_ARTICLE_ONLY =
            "(function(){var a=document.querySelector('article');if(!a)return;" +
                "document.body.innerHTML='';document.body.appendChild(a);" +
                "document.body.style.cssText='max-width:40em;margin:0 auto;padding:1em;font-size:1.1em;line-height:1.6';})()"
    }
}
