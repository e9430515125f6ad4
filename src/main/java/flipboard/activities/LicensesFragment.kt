/*
 * Builds its view in code instead of inflating a layout. onCreateView creates a WebView, sizes it
 * to wrap content and loads a page from the app's assets folder. newInstance only calls the
 * no-argument constructor.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Shows the bundled licenses page in a web view.
 */
class LicensesFragment() : FlipboardFragment() {
    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The view the parent returns is not used; the web view built below is returned in its
        // place.
        super.onCreateView(inflater, container, savedInstanceState)
        val context = inflater.context
        val webView = WebView(context)
        webView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        webView.loadUrl("file:///android_asset/licenses.html")
        return webView
    }
}
