/*
 * Hosts an MRAID ad inside a WebView and connects its script to native code. loadAdMarkup puts the
 * view in LOADING, and the outer onLayout then captures the screen size and default position. Once
 * the page calls onPageLoaded through the JavaScript bridge and layout has happened, postPageReady
 * sends the initial properties and the ready event through MraidScripts. Expand and close requests
 * from the ad move the web view between this layout and a full-screen container added to the
 * Activity, using bitmap snapshots and slide animations. Native actions and lifecycle events go
 * out through replaceable function properties that default to doing nothing.
 */
package flipboard.mraid

import flipboard.gui.Activatable
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import app.math.DisplayUtils
import flipboard.ads.OmidManager
import flipboard.core.R
import html.AdHtmlBuilder

/**
 * The context must be an Activity, because both init and animateExpand cast it to one.
 */
internal class MraidView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs), Activatable {
    /**
     * The value strings are what fireStateChange passes to the script. Only resetToBlank sets
     * LOADING, and both onLayout overrides check for it.
     */
    internal enum class ViewState(val value: String) {
        DEFAULT("default"),
        LOADING("loading"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden")
    }

    enum class PlacementType(val value: String) {
        INLINE("inline"),
        INTERSTITIAL("interstitial"),
    }

    enum class MraidFeature(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture")
    }

    /**
     * Holds pixel dimensions; the 0 by 0 default stays in place until the first layout during
     * LOADING replaces it.
     */
    internal class ScreenSize(private val width: Int = 0, private val height: Int = 0) {
        fun getWidth() = width
        fun getHeight() = height
    }

    /**
     * Holds the last state reported to the script. It starts as null, so the first fireStateChange
     * always sends.
     */
    internal var previousState: ViewState? = null

    /**
     * Registered on the web view as its JavaScript interface. WebView calls its annotated methods
     * on its own thread rather than the main thread, so all view work is posted through
     * runOnMainThread.
     */
    internal inner class MraidBridge {
        /**
         * Pins the single closeButton to the top right with item_space margins. The same ImageView
         * is reused on each expansion, and a click on it goes back into close().
         */
        private fun addCloseButton(parentView: ViewGroup) {
            val buttonLayout = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            val margin = resources.getDimensionPixelSize(R.dimen.item_space)
            buttonLayout.setMargins(margin, margin, margin, margin)
            buttonLayout.addRule(ALIGN_PARENT_TOP)
            buttonLayout.addRule(ALIGN_PARENT_RIGHT)
            closeButton.layoutParams = buttonLayout
            closeButton.setOnClickListener { close() }
            parentView.addView(closeButton)
        }

        private fun animateClose() {
            // Only EXPANDED or RESIZED can close; from any other state the method returns before
            // anything changes.
            if (state != ViewState.EXPANDED && state != ViewState.RESIZED) {
                return
            }
            // State becomes DEFAULT before the web view is added back, so the web view's next
            // layout reports the default position and the state change.
            state = ViewState.DEFAULT

            // Clears this layout, which drops the placeholder bitmap that animateExpand left
            // behind.
            removeAllViews()

            // A snapshot of the expanded content takes the live web view's place in the container.
            // The web view can then move back here while the picture slides away.
            val b = Bitmap.createBitmap(expandedContainer.width, expandedContainer.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(b)
            expandedContainer.draw(canvas)
            expandedContainer.removeAllViews()
            expandedContainer.addView(ImageView(context).apply {
                setImageBitmap(b)
            })

            addView(webView)
            val slideDown = AnimationUtils.loadAnimation(context, R.anim.mraid_slide_down)
            // When the slide ends, CloseAnimationListener detaches the container and calls
            // mraidViewClosed.
            slideDown.setAnimationListener(CloseAnimationListener(this@MraidView))
            expandedContainer.startAnimation(slideDown)

        }

        /**
         * Runs on the main thread after expand() has already set EXPANDED. The placeholder keeps
         * this layout at the ad's size while the web view moves into the full-screen container.
         */
        private fun animateExpand() {
            // Create bitmap of the ad we are showing
            val b = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(b)
            webView.draw(canvas)

            // Add a placeholder bitmap with the size of the original ad view
            addView(ImageView(context).apply {
                setImageBitmap(b)
            })

            // Remove webview from the view hierarchy
            removeView(webView)

            // Add expanded container
            expandedContainer.removeAllViews()
            // setAnimation only attaches the slide-up, so it plays when the container is first
            // drawn after being added to the Activity below.
            expandedContainer.setAnimation(AnimationUtils.loadAnimation(context, R.anim.mraid_slide_up))
            expandedContainer.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            expandedContainer.addView(webView)
            // customCloseEnabled is whatever the ad last passed to useCustomClose. When it is
            // true, no native button is added.
            if (!customCloseEnabled) {
                addCloseButton(expandedContainer)
            }
            (context as Activity).addContentView(expandedContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        @JavascriptInterface
        fun close() {
            // animateClose ignores the call unless the ad is expanded or resized, so repeated
            // closes do nothing.
            DisplayUtils.runOnMainThread {
                animateClose()
            }
        }

        @JavascriptInterface
        fun expand() {
            // Acts only from DEFAULT. State is set here, before the posted animation, so a second
            // expand sees EXPANDED and is ignored. The web view's layout in its new parent then
            // reports the change and fires mraidViewExpanded.
            if (state == ViewState.DEFAULT) {
                state = ViewState.EXPANDED
                DisplayUtils.runOnMainThread {
                    animateExpand()
                }
            }
        }

        //region Calls through to listener
        @JavascriptInterface
        fun onPageLoaded() {
            // Either event can come first. If layout has already happened, postPageReady runs now;
            // otherwise the web view's onLayout sees pageLoaded while LOADING and runs it.
            pageLoaded = true
            mraidViewLoaded()
            if (isLaidOut) {
                postPageReady()
            }
        }

        @JavascriptInterface
        fun open(url: String) {
            // The scheme prefix picks the handler: "sms:..." goes to the SMS callback, "tel:..."
            // to the phone callback, and anything else, such as an https link, to the browser
            // callback.
            if (url.startsWith("sms:")) {
                mraidNativeFeatureSendSms(url)
                return
            } else if (url.startsWith("tel:")) {
                mraidNativeFeatureCallTel(url)
                return
            } else {
                mraidNativeFeatureOpenBrowser(url)
            }
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo(url)
        }

        @JavascriptInterface
        fun useCustomClose(isCustomClose: Boolean) {
            // Only read when the ad next expands; a change while already expanded neither adds nor
            // removes the button.
            customCloseEnabled = isCustomClose
        }

        //endregion
    }

    /**
     * Read and written by the bridge, both onLayout overrides and MraidScripts.
     */
    internal var state = ViewState.DEFAULT

    /**
     * Must be initialized before webView, because createWebView registers it during webView's
     * initializer.
     */
    private val jsBridge = MraidBridge()

    /**
     * Built once and never replaced; it moves between this layout and expandedContainer.
     */
    val webView = createWebView()

    /**
     * The web view's on-screen rect in pixels, sent to the script by firePositionChange.
     */
    internal var currentPosition = Rect()

    /**
     * Captured by the outer onLayout while LOADING, and copied into currentPosition whenever the
     * state is DEFAULT.
     */
    internal var defaultPosition = Rect()

    internal var screenSize = ScreenSize()
    /**
     * Filled once in init from the default display; updateScreenSize reads it but nothing here
     * refreshes it.
     */
    private val displayMetrics: DisplayMetrics
    private var customCloseEnabled = false //whether or not the ad should/shouldn't display the close button

    /**
     * Defaults for the callback properties below, so a callback that was never set does nothing.
     */
    private val noAction = {}
    private val noUrlAction = { url: String -> }

    /**
     * The host sets these to carry out native actions the ad requests. Each receives the full URL,
     * scheme included.
     */
    var mraidNativeFeatureCallTel: (String) -> Unit = noUrlAction
    var mraidNativeFeatureOpenBrowser: (String) -> Unit = noUrlAction
    var mraidNativeFeatureSendSms: (String) -> Unit = noUrlAction
    var mraidNativeFeaturePlayVideo: (String) -> Unit = noUrlAction

    /**
     * expanded fires after the script has been told of the expanded state, closed at the end of
     * the close animation, and loaded when the page calls onPageLoaded.
     */
    var mraidViewExpanded: () -> Unit = noAction
    var mraidViewClosed: () -> Unit = noAction
    var mraidViewLoaded: () -> Unit = noAction

    var supportedFeatures = emptyList<MraidFeature>()
    /**
     * Set by the bridge's onPageLoaded; the web view's onLayout checks it before starting
     * postPageReady.
     */
    private var pageLoaded = false
    /**
     * Full-screen holder, added to the Activity content on expand and removed from its parent when
     * the close animation ends.
     */
    private val expandedContainer = RelativeLayout(context)
    private val closeButton = ImageView(context).also { it.setImageResource(R.drawable.mraid_close) }

    private val mraidScripts = MraidScripts(this)

    init {
        addView(webView)

        val dm = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(dm)
        displayMetrics = dm
    }

    /**
     * Blanks the page and enters LOADING, which both onLayout overrides treat as the signal to
     * remeasure and wait for the page.
     */
    private fun resetToBlank() {
        webView.loadUrl("about:blank")
        state = ViewState.LOADING
    }

    /**
     * Posted to the main thread because it can be reached from the bridge's thread. It leaves
     * LOADING for DEFAULT first so that fireStateChange sends "default", then sends settings and
     * ready, then geometry captured during layout.
     */
    private fun postPageReady() {
        DisplayUtils.runOnMainThread {
            state = ViewState.DEFAULT
            mraidScripts.setLogLevelError()
            mraidScripts.setPlacementType()
            mraidScripts.setSupportedFeatures()
            mraidScripts.fireStateChange()
            mraidScripts.fireReady()
            mraidScripts.setScreenSize()
            mraidScripts.firePositionChange()
            mraidScripts.fireDefaultPositionChange()
        }
    }

    /**
     * Replaces screenSize only when a dimension differs. For example, 1080 by 1920 metrics over an
     * existing 1080 by 1920 keep the old instance.
     */
    private fun updateScreenSize() {
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        if (width == screenSize.getWidth() && height == screenSize.getHeight()) {
            return
        }
        screenSize = ScreenSize(width, height)
    }

    /**
     * Builds a Rect from a view's screen location and size. A view at (0, 300) sized 1080 by 600
     * gives left 0, top 300, right 1080 and bottom 900.
     */
    private fun measureOnScreen(view: View): Rect {
        val width = view.width
        val height = view.height
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        return Rect(x, y, x + width, y + height)
    }

    private fun createWebView(): WebView {
        return object : WebView(context) {
            /**
             * In LOADING it starts postPageReady once the page has loaded and returns before
             * sending any position. In EXPANDED it measures itself on screen and fires
             * mraidViewExpanded only on the layout that reports the change. In DEFAULT it reuses
             * defaultPosition. Layouts in RESIZED or HIDDEN report nothing.
             */
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                if (state == ViewState.LOADING) {
                    if (pageLoaded) {
                        postPageReady()
                    }
                    return
                }
                if (state == ViewState.EXPANDED) {
                    currentPosition = measureOnScreen(this)
                    mraidScripts.firePositionChange()
                    if (mraidScripts.fireStateChange()) {
                        mraidViewExpanded()
                    }
                } else if (state == ViewState.DEFAULT) {
                    currentPosition = Rect(defaultPosition)
                    mraidScripts.firePositionChange()
                    mraidScripts.fireStateChange()
                }
            }

            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)
                // Resume or pause the web view according to the view's own visibility
                if (getVisibility() == VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }
        }.apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            isFocusableInTouchMode = true
            // The page script reaches MraidBridge under this name.
            addJavascriptInterface(jsBridge, "FlipboardMRAIDBridge")
            settings.javaScriptEnabled = true

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webViewClient = object : WebViewClient() {
                // Hands each navigation the page starts to the browser callback and cancels it in
                // the web view, so following a link never replaces the ad page.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    mraidNativeFeatureOpenBrowser(url)
                    return true
                }
            }
        }
    }

    /**
     * Always resets to blank and LOADING first, and empty data leaves the view there. Otherwise
     * AdHtmlBuilder wraps the markup, OMID is injected into that HTML when enabled, and the page
     * loads with no base URL.
     */
    fun loadAdMarkup(data: String, isOmidEnabled: Boolean) {
        resetToBlank()
        if (!TextUtils.isEmpty(data)) {
            val htmlString =
                if (isOmidEnabled)
                    OmidManager.injectOmid(context, AdHtmlBuilder.build(data, context))
                else
                    AdHtmlBuilder.build(data, context)
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
        }
    }

    /**
     * Pauses or resumes the web view to match and tells the script whether the ad is viewable; the
     * return value echoes the argument.
     */
    override fun onActiveChanged(active: Boolean): Boolean {
        if (active) {
            webView.onResume()
            mraidScripts.fireViewableChange(true)
        } else {
            webView.onPause()
            mraidScripts.fireViewableChange(false)
        }
        return active
    }

    /**
     * While LOADING, each layout refreshes the screen size and default position, so both are
     * current when postPageReady sends them.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (state == ViewState.LOADING) {
            updateScreenSize()
            defaultPosition = measureOnScreen(this)
        }
    }

    /**
     * Passes the web view's current user agent to the formatter and installs whatever it returns.
     */
    fun setUserAgentFormatter(formatter: (userAgent: String) -> String) {
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    /**
     * Follows the same path as a close request from the ad.
     */
    fun closeAd() {
        jsBridge.close()
    }

    fun destroyView() {
        webView.destroy()
    }

    /**
     * Finishes a close by emptying and detaching the expanded container, then notifying the host.
     * As a nested class it can reach the private expandedContainer directly.
     */
    class CloseAnimationListener(private val v: MraidView) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            v.expandedContainer.removeAllViews()
            val parentView = v.expandedContainer.parent
            (parentView as ViewGroup).removeView(v.expandedContainer)
            v.mraidViewClosed()
        }
    }

}
