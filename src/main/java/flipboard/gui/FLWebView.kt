/*
 * WebView subclass that turns on JavaScript, DOM storage, and wide-viewport, fit-to-screen layout
 * for every instance. It forwards each over-scroll to an optional listener after the default
 * handling. Two static scheme sets sort link schemes into those handled here and those passed to
 * other apps.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web view for articles, sign-in pages and other web content: JavaScript and DOM
 * storage are on, pages are laid out at their own width and zoomed to fit, and over-scrolls are
 * reported to an optional listener.
 */
class FLWebView : WebView {

    /**
     * Told about every over-scroll, for example to close the screen when the reader keeps pulling
     * past the top or bottom of the page.
     */
    interface OverScrollListener {
        fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean)
    }

    var overScrollListener: OverScrollListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Runs in each secondary constructor after its super call, so every instance gets the same
     * settings whichever constructor inflation or code uses.
     */
    init {
        configureSettings()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureSettings() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        // Default handling runs first; with no listener set, only that runs.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        overScrollListener?.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    companion object {
        /**
         * Schemes whose links are handled by the app or this view: web pages, the app's own
         * flipboard: links and mail links.
         */
        @JvmField
        val HANDLED_SCHEMES: Set<String> = setOf("http", "https", "flipboard", "mailto")

        /**
         * Schemes of other apps that a page may open (store, phone, messages, maps); links with
         * any other scheme are blocked.
         */
        @JvmField
        val EXTERNAL_SCHEMES: Set<String> = setOf("market", "tel", "sms", "smsto", "mms", "geo")
    }
}
