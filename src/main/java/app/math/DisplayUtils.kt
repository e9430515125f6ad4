/*
 * Collects static helpers for Java and Kotlin callers. They cover pixel conversion against a
 * context's metrics, screen size from the system metrics, view and touch geometry, and main-thread
 * dispatch through one shared handler. They also cover debug log markers and helpers for intents,
 * cache files and user agents. Many members are thin aliases that forward to one implementation,
 * so a change in behavior belongs in the method they reach. Apart from the handler's queue,
 * nothing here holds state.
 */
package app.math

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.core.graphics.ColorUtils
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

/**
 * Screen metrics, unit conversion, main-thread and intent helpers. Screen sizes come from the
 * system display metrics, so they need no context.
 */
object DisplayUtils {

    private const val TAG = "DisplayUtils"

    /** Handler bound to the main looper. */
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Resources.getSystem() describes the whole display rather than an app context, so these
     * values ignore the app's configuration and the size of its window in multi-window mode.
     */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    val metrics: DisplayMetrics
        get() = displayMetrics

    /** True when the app was built debuggable. */
    @JvmStatic
    val isDebug: Boolean
        get() = (FlipboardManager.instance.getAppContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Uses the given context's density. Example: 16dp at density 2.625 gives 42.0, so 42px;
     * roundToInt rounds halves up, so 0.5px becomes 1.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    /**
     * The overloads below differ only in argument type or order, and all reach the Float version
     * above.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int = dpToPx(dp, context)

    @JvmStatic
    fun dpToPixels(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)

    /**
     * Example: 42px at density 2.625 gives 16.0, so 16dp; the rounding matches dpToPx, so a round
     * trip can shift by one unit.
     */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /**
     * The full display width from the system metrics; an activity in multi-window mode can be
     * narrower.
     */
    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun getScreenWidth(): Int = screenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = screenHeight()

    /** Width of the activity's window, which is less than the screen in split-screen mode. */
    @JvmStatic
    fun getScreenWidth(activity: Activity): Int {
        val rect = Rect()
        activity.window.decorView.getWindowVisibleDisplayFrame(rect)
        // An empty visible frame falls back to the display width, so the result is never 0 merely
        // because the frame is empty.
        return if (rect.width() > 0) rect.width() else screenWidth()
    }

    /** Height of the status bar, or 0 when the system does not define one. */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        // getIdentifier looks the dimension up by name in the framework package, and returns 0
        // when no such resource exists.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Peek height shared by the bottom sheets: two thirds of the screen height. */
    @JvmStatic
    fun getPeekHeight(): Int = screenHeight() * 2 / 3

    /**
     * The current display rotation as an ActivityInfo.SCREEN_ORIENTATION_* value, taking the
     * device's natural orientation as portrait.
     */
    @JvmStatic
    fun getRotation(activity: Activity): Int {
        // Activity.display exists only from API 30; older versions use the deprecated
        // defaultDisplay, which is why the warning is suppressed.
        @Suppress("DEPRECATION")
        val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A null display is treated as the natural rotation, so it maps to portrait.
            activity.display?.rotation ?: Surface.ROTATION_0
        } else {
            activity.windowManager.defaultDisplay.rotation
        }
        // Example: ROTATION_90 maps to LANDSCAPE, and ROTATION_0 or any other value falls to
        // PORTRAIT.
        return when (rotation) {
            Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** Writes [view]'s top-left corner, relative to [ancestor], into [out] (x, y). */
    @JvmStatic
    fun getLocationRelativeTo(view: View, ancestor: View, out: IntArray) {
        // Both positions are measured on screen, so the difference holds across scrolled or
        // translated ancestors; out must have at least two elements.
        val viewLocation = IntArray(2)
        val ancestorLocation = IntArray(2)
        view.getLocationOnScreen(viewLocation)
        ancestor.getLocationOnScreen(ancestorLocation)
        out[0] = viewLocation[0] - ancestorLocation[0]
        out[1] = viewLocation[1] - ancestorLocation[1]
    }

    /** True when the event's screen position lies inside [view]'s bounds on screen. */
    @JvmStatic
    fun isEventInView(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        // rawX and rawY are screen coordinates, matching getLocationOnScreen, and toInt truncates
        // them. The left and top edges are inside and the right and bottom edges are not: for a
        // view at x 100 with width 50, x 149.9 is inside and 150 is not.
        return x >= location[0] && x < location[0] + view.width && y >= location[1] && y < location[1] + view.height
    }

    /** True when the event's position (in the receiving view's coordinates) lies inside [rect]. */
    @JvmStatic
    fun isEventInRect(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.x.toInt(), event.y.toInt())

    /** Blends [from] toward [to]: a ratio of 0 gives [from], 1 gives [to]. */
    @JvmStatic
    fun blendColors(from: Int, to: Int, ratio: Float): Int = ColorUtils.blendARGB(from, to, ratio.coerceIn(0f, 1f))

    /** Text paint settings used by the custom text views: anti-aliased, subpixel-positioned text. */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        // Linear text scales glyphs continuously instead of snapping to hinted sizes, which,
        // together with subpixel positioning, keeps text smooth while it is animated or scaled.
        paint.isLinearText = true
    }

    @JvmStatic
    fun applyDefaults(paint: Paint) = configurePaint(paint)

    /**
     * Compares loopers rather than threads, so a background thread with its own looper still
     * counts as not the main thread.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Whether the caller is on the UI thread; logs [caller] when it is not. */
    @JvmStatic
    fun isUiThread(caller: String?): Boolean {
        val onUiThread = isMainThread()
        if (!onUiThread) {
            // A null caller is logged as the text "null".
            Log.w(TAG, "not on the UI thread: $caller")
        }
        return onUiThread
    }

    /** Runs [runnable] now when on the main thread, otherwise posts it to the main thread. */
    @JvmStatic
    fun runOnMain(runnable: Runnable) {
        // On the main thread the runnable runs before this call returns, keeping order with the
        // caller's own work; from any other thread it runs later, after the messages already
        // queued.
        if (isMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    @JvmStatic
    fun runOnMainThread(block: () -> Unit) = runOnMain(Runnable { block() })

    /** Always posts [runnable] to the main thread, even when called from it. */
    @JvmStatic
    fun postOnMain(runnable: Runnable) {
        // Unlike runOnMain, it defers even on the main thread, so the runnable runs only after the
        // current message has finished.
        mainHandler.post(runnable)
    }

    /** Evaluates [script] in [webView] on the main thread; the result is ignored. */
    @JvmStatic
    fun runJavascript(webView: WebView, script: String) = runOnMain(Runnable { webView.evaluateJavascript(script, null) })

    /** Section marker in the debug log, for following the order of UI steps. */
    @JvmStatic
    fun trace(section: String) {
        // isLoggable checks the level set for the tag, which defaults to INFO, so these lines
        // appear only after the level for this tag is lowered to DEBUG.
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "trace: $section")
    }

    /** Timestamped marker in the debug log, naming where an event came [from]. */
    @JvmStatic
    fun mark(from: String) {
        // The mark uses wall-clock milliseconds, so the gap between two marks measures elapsed
        // time only while the clock is not changed.
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "mark: $from at ${System.currentTimeMillis()}")
    }

    /**
     * A null value adds nothing: concat("id=", null) gives "id=".
     */
    @JvmStatic
    fun concat(prefix: String, value: String?): String = prefix + (value ?: "")

    @JvmStatic
    fun unwrapContext(context: Context): Context = context.unwrapContext()

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        // Only the presence of the package matters, and flag 0 requests no extra package data.
        // From Android 11 on, the answer also depends on which packages the app is allowed to see.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * resolveActivity returns null when no activity matches, and, like the package check, it sees
     * only the packages visible to the app.
     */
    @JvmStatic
    fun isIntentResolvable(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    /**
     * A VIEW intent for [url] limited to the apps that handle it, other than this app and the
     * packages in [blacklist]. Null when no such app exists; the plain intent when only one does;
     * otherwise a chooser titled [title].
     */
    @JvmStatic
    fun createAppChooserIntent(context: Context, url: String, title: CharSequence?, blacklist: List<String>?): Intent? {
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val excluded = blacklist.orEmpty()
        // Each handling package is offered once even when several of its activities match, and
        // this app is left out by comparing with context.packageName.
        val targets = context.packageManager.queryIntentActivities(viewIntent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName && it !in excluded }
            .map { Intent(viewIntent).setPackage(it) }
        // Example: after filtering, handlers A, B and C give a chooser built on the intent for A,
        // with B and C added as extra initial intents; title may be null.
        return when (targets.size) {
            0 -> null
            1 -> targets[0]
            else -> Intent.createChooser(targets[0], title)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.drop(1).toTypedArray())
        }
    }

    /** Opens [uri] in whatever app handles it; does nothing when no app can. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A context that is not an activity has no task of its own to start into, so NEW_TASK is
        // required there.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no activity for $uri", e)
        }
    }

    /** Opens [uri] outside the app (phone, mail, store links and the like). */
    @JvmStatic
    fun openExternal(context: Context, uri: Uri) = openUri(context, uri)

    /** Creates (or reuses) [fileName] in the [dirName] folder of the cache dir; null on failure. */
    @JvmStatic
    fun createFile(context: Context, dirName: String, fileName: String): File? {
        // dirName may contain subfolders, because mkdirs creates every missing parent.
        val dir = File(context.cacheDir, dirName)
        // If a regular file already occupies the folder's path, isDirectory is false and mkdirs
        // fails, so the method returns null.
        if (!dir.isDirectory && !dir.mkdirs()) {
            return null
        }
        val file = File(dir, fileName)
        return try {
            // exists() short-circuits, so an entry that already has that name is returned without
            // checking its type or content.
            if (file.exists() || file.createNewFile()) file else null
        } catch (e: IOException) {
            Log.w(TAG, "cannot create $file", e)
            null
        }
    }

    /**
     * The user agents of this device: first the WebView's default user agent (null when no WebView
     * is available), second the system's `http.agent`.
     */
    @JvmStatic
    fun getUserAgent(context: Context): Pair<String?, String?> {
        val webViewAgent = try {
            WebSettings.getDefaultUserAgent(context)
        } catch (e: RuntimeException) {
            // No WebView package installed or it failed to load.
            null
        }
        // System.getProperty returns null when the property is not set, so either half of the pair
        // may be null.
        return Pair(webViewAgent, System.getProperty("http.agent"))
    }

    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String?> = getUserAgent(context)

    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, String?> = getUserAgent(context)
}

/** The innermost context that is an Activity, or this context when there is none. */
fun Context.unwrapContext(): Context {
    var current: Context = this
    // Walks the baseContext links and stops at the first Activity, at a context that is not a
    // ContextWrapper, or at a null base.
    while (current !is Activity && current is ContextWrapper) {
        val base = current.baseContext ?: break
        current = base
    }
    // When no Activity is found, the original receiver is returned, not the innermost base
    // context, so a wrapped application context comes back unchanged.
    return if (current is Activity) current else this
}
