/*
 * Builds the HTML page that an MRAID ad runs in. build inserts a viewport meta tag and the
 * controller script either right after an existing head tag, or into a new document whose
 * background follows night mode. The controller keeps all its state inside a closure, so the ad
 * reaches it only through window.mraid. The native side changes that state through the set* and
 * fire* functions, and the ad's actions go out through the bridge's methods.
 */
package html

import android.content.Context

/**
 * Wraps an MRAID ad's markup in a full page for the ad's web view: a viewport at device width, and
 * the MRAID 2 controller (`window.mraid`) that the ad calls. The controller keeps the state the
 * native side pushes (mraid.fire*Event, set* calls from MraidScripts) and passes the ad's requests
 * (open, expand, close, playVideo, useCustomClose) to the native bridge `FlipboardMRAIDBridge`.
 * When the page has loaded it tells the bridge, which then makes the ad ready.
 */
object AdHtmlBuilder {

    /**
     * The early return stops a second copy from replacing an installed controller. fire copies the
     * listener list, so a listener that removes itself does not skip another, and one that throws
     * is logged while the rest still run. log prints only at logLevel 1 or below, and the default
     * is 3. sizeChange fires only when width or height changes, not on a move. fireReadyEvent
     * moves the state only from loading to default. removeEventListener without a listener clears
     * that event's list.
     */
    private const val MRAID_CONTROLLER = """
(function() {
  if (window.mraid) { return; }
  var bridge = window.FlipboardMRAIDBridge;
  var listeners = {};
  var state = "loading";
  var viewable = false;
  var placementType = "inline";
  var supports = {};
  var screenSize = { width: 0, height: 0 };
  var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
  var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
  var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      try { list[i].apply(window, args); } catch (e) { mraid.log(e); }
    }
  }
  var mraid = {
    LogLevelEnum: { DEBUG: 0, INFO: 1, WARNING: 2, ERROR: 3, NONE: 4 },
    logLevel: 3,
    log: function(message) { if (mraid.logLevel <= 1 && window.console) { console.log("mraid: " + message); } },
    getVersion: function() { return "2.0"; },
    getState: function() { return state; },
    isViewable: function() { return viewable; },
    getPlacementType: function() { return placementType; },
    supports: function(feature) { return supports[feature] === true; },
    getScreenSize: function() { return screenSize; },
    getMaxSize: function() { return screenSize; },
    getCurrentPosition: function() { return currentPosition; },
    getDefaultPosition: function() { return defaultPosition; },
    getExpandProperties: function() { return expandProperties; },
    setExpandProperties: function(properties) {
      for (var key in properties) { expandProperties[key] = properties[key]; }
      if (properties.useCustomClose !== undefined) { mraid.useCustomClose(properties.useCustomClose); }
    },
    addEventListener: function(event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function(event, listener) {
      var list = listeners[event] || [];
      listeners[event] = listener ? list.filter(function(l) { return l !== listener; }) : [];
    },
    open: function(url) { bridge.open(String(url)); },
    expand: function() { bridge.expand(); },
    close: function() { bridge.close(); },
    playVideo: function(url) { bridge.playVideo(String(url)); },
    useCustomClose: function(custom) { expandProperties.useCustomClose = !!custom; bridge.useCustomClose(!!custom); },
    setSupports: function(feature, value) { supports[feature] = value; },
    setPlacementType: function(type) { placementType = type; },
    setScreenSize: function(width, height) { screenSize = { width: width, height: height }; },
    setCurrentPosition: function(x, y, width, height) {
      var changed = currentPosition.width !== width || currentPosition.height !== height;
      currentPosition = { x: x, y: y, width: width, height: height };
      if (changed) { fire("sizeChange", [width, height]); }
    },
    setDefaultPosition: function(x, y, width, height) { defaultPosition = { x: x, y: y, width: width, height: height }; },
    fireReadyEvent: function() { if (state === "loading") { state = "default"; } fire("ready", []); },
    fireStateChangeEvent: function(newState) { state = newState; fire("stateChange", [newState]); },
    fireViewableChangeEvent: function(isViewable) { viewable = isViewable; fire("viewableChange", [isViewable]); },
    fireErrorEvent: function(message, action) { fire("error", [message, action]); }
  };
  window.mraid = mraid;
  window.addEventListener("load", function() { bridge.onPageLoaded(); });
})();
"""

    /** The full page for [adMarkup]; markup that is already a whole document gets the controller in its head. */
    fun build(adMarkup: String, context: Context): String {
        // The viewport fixes the page at device width with user zoom turned off.
        val head = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">" +
            "<script type=\"text/javascript\">$MRAID_CONTROLLER</script>"
        // The search is case-insensitive, so <HEAD> matches, but the splice copies from the
        // original markup.
        val lower = adMarkup.lowercase()
        // Searching "<head" without ">" also finds head tags that have attributes.
        val headAt = lower.indexOf("<head")
        if (headAt >= 0) {
            // Example: "<html><head lang=x><title>" finds "<head" at 6 and ">" at 18, so the
            // script goes in at 19, before <title>. With no ">" after the tag, indexOf gives -1,
            // so insertAt is 0 and the head content is placed before all the markup.
            val insertAt = lower.indexOf('>', headAt) + 1
            return adMarkup.substring(0, insertAt) + head + adMarkup.substring(insertAt)
        }
        // Fragments get a black background when the context's configuration is in night mode and
        // white otherwise.
        val background = if (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES) "#000" else "#fff"
        // Zero margins and hidden overflow let the ad fill the web view without scroll bars.
        return "<!DOCTYPE html><html><head>$head" +
            "<style>html,body{margin:0;padding:0;background:$background;overflow:hidden;}</style>" +
            "</head><body>$adMarkup</body></html>"
    }
}
