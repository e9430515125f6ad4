/*
 * Wraps an Android WebView for Compose. The factory builds the view once, sends page start and
 * finish events to the callbacks, hands the view out and loads the first URL. After that, update
 * reloads only when the requested URL differs from what the view shows.
 */
package web

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import android.webkit.WebView as AndroidWebView

/**
 * A web page in the compose tree: an Android WebView that loads [url] (again whenever it
 * changes), reports each page it starts ([onWebUrlChanged]) and finishes ([onWebUrlFinished]),
 * and hands itself to [onWebViewCreated] once made.
 */
@Composable
fun WebView(
    url: String,
    onWebViewCreated: (AndroidWebView) -> Unit,
    onWebUrlChanged: (String?) -> Unit,
    onWebUrlFinished: (String?) -> Unit,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AndroidWebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: AndroidWebView, startedUrl: String?, favicon: Bitmap?) {
                        onWebUrlChanged(startedUrl)
                    }

                    override fun onPageFinished(view: AndroidWebView, finishedUrl: String?) {
                        onWebUrlFinished(finishedUrl)
                    }
                }
                onWebViewCreated(this)
                // onWebViewCreated runs before this first load, so the caller gets the view before
                // any page has started.
                loadUrl(url)
            }
        },
        update = { webView ->
            if (webView.url != url && webView.originalUrl != url) {
                // Checking both url and originalUrl keeps a redirect from looping. If page a
                // redirects to b, url becomes b but originalUrl stays a, so passing a again loads
                // nothing.
                webView.loadUrl(url)
            }
        },
    )
}
