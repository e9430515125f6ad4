/*
 * Device identity for FLAP. The ids are read from preferences on each access and fall back to
 * FlipboardManager, while the screen size is computed once.
 */
package api

import android.content.Context
import android.content.SharedPreferences
import flipboard.service.FlipboardManager
import java.util.Locale
import kotlin.math.sqrt

/**
 * The device's identity for FLAP: the device id (udid) and the tracking id (tuuid) that the app
 * keeps in its preferences (under the keys that FlipboardManager writes them to), and the screen's
 * diagonal in inches with one decimal ("screensize").
 */
class ApiService(context: Context, private val preferences: SharedPreferences) {

    private val appContext: Context = context.applicationContext ?: context

    /**
     * A stored preference wins. FlipboardManager supplies the udid only when the key is absent.
     */
    val udid: String
        get() = preferences.getString(KEY_UDID, null) ?: FlipboardManager.instance.udid

    val tuuid: String
        get() = preferences.getString(KEY_TUUID, null) ?: FlipboardManager.instance.tuuid

    val screenSize: String by lazy {
        val metrics = appContext.resources.displayMetrics
        val widthInches = metrics.widthPixels / metrics.xdpi
        val heightInches = metrics.heightPixels / metrics.ydpi
        // Example: 1080 by 2400 pixels at 400 dpi on both axes is 2.7 by 6.0 inches, a diagonal of
        // 6.58, formatted as "6.6". Locale.US keeps the decimal mark a dot.
        String.format(Locale.US, "%.1f", sqrt(widthInches * widthInches + heightInches * heightInches))
    }

    private companion object {
        const val KEY_UDID = "udid"
        const val KEY_TUUID = "tuuid"
    }
}
