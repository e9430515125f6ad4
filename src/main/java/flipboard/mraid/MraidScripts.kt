/*
 * Turns the state held by an MraidView into JavaScript calls on the ad page's mraid object, each
 * one sent through DisplayUtils.runJavascript on the view's web view. Pixel geometry is converted
 * with pxToDp before it is sent. State changes are compared against the view's previousState, so
 * each change is reported only once.
 */
package flipboard.mraid

import app.math.DisplayUtils

internal class MraidScripts(private val view: MraidView) {
    fun fireReady() = DisplayUtils.runJavascript(view.webView, "mraid.fireReadyEvent()")

    /**
     * Returns true only when state differs from previousState, and then records it. A second call
     * with no change in between sends nothing, and MraidView uses the true result to raise its
     * expanded callback.
     */
    fun fireStateChange(): Boolean {
        if(view.previousState != view.state) {
            DisplayUtils.runJavascript(view.webView, "mraid.fireStateChangeEvent(\"${view.state.value}\")")
            view.previousState = view.state
            return true
        }
        return false
    }

    fun fireViewableChange(isViewable: Boolean) {
        DisplayUtils.runJavascript(view.webView, "mraid.fireViewableChangeEvent($isViewable)")
    }

    /**
     * Reads currentPosition, a pixel Rect on screen, and converts each of its four values
     * separately with pxToDp before sending.
     */
    fun firePositionChange() {
        val x = DisplayUtils.pxToDp(view.currentPosition.left, view.context)
        val y = DisplayUtils.pxToDp(view.currentPosition.top, view.context)
        val width = DisplayUtils.pxToDp(view.currentPosition.width(), view.context)
        val height = DisplayUtils.pxToDp(view.currentPosition.height(), view.context)
        DisplayUtils.runJavascript(view.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    fun fireDefaultPositionChange() {
        val x = DisplayUtils.pxToDp(view.defaultPosition.left, view.context)
        val y = DisplayUtils.pxToDp(view.defaultPosition.top, view.context)
        val width = DisplayUtils.pxToDp(view.defaultPosition.width(), view.context)
        val height = DisplayUtils.pxToDp(view.defaultPosition.height(), view.context)
        DisplayUtils.runJavascript(view.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
    }

    // Only errors are logged
    fun setLogLevelError() = DisplayUtils.runJavascript(view.webView, "mraid.logLevel = mraid.LogLevelEnum.${"ERROR"};")

    /**
     * Sends one setSupports call for each entry, so supportedFeatures must be assigned before
     * postPageReady runs; an empty list sends nothing.
     */
    fun setSupportedFeatures() {
        view.supportedFeatures.forEach {
            DisplayUtils.runJavascript(view.webView, "mraid.setSupports(\"${it.value}\", true);")
        }
    }

    /**
     * Always reports the inline placement, whatever PlacementType values exist.
     */
    fun setPlacementType() = DisplayUtils.runJavascript(view.webView, "mraid.setPlacementType(\"${MraidView.PlacementType.INLINE.value}\")")

    fun setScreenSize() {
        val width = DisplayUtils.pxToDp(view.screenSize.getWidth(), view.context)
        val height = DisplayUtils.pxToDp(view.screenSize.getHeight(), view.context)
        DisplayUtils.runJavascript(view.webView, "mraid.setScreenSize($width, $height)")
    }
}
