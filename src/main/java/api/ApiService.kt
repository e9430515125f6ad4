package api

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import kotlin.math.sqrt

/**
 * The device's identity for the content server: the install's udid and tuuid (kept in the
 * preferences by FlipboardManager) and the screen size in inches.
 */
class ApiService(private val context: Context, private val prefs: SharedPreferences) {
    val udid: String
        get() = prefs.getString("udid", null) ?: FlipboardManager.instance.getUdid()

    val tuuid: String
        get() = prefs.getString("tuuid", null) ?: FlipboardManager.instance.tuuid

    /** The screen diagonal in inches, with one decimal ("6.1"). */
    val screenSize: String
        get() {
            val metrics = context.resources.displayMetrics
            val width = metrics.widthPixels / metrics.xdpi
            val height = metrics.heightPixels / metrics.ydpi
            return String.format(java.util.Locale.US, "%.1f", sqrt(width * width + height * height))
        }
}
