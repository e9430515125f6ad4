package api

import android.os.Build
import flipboard.service.FlipboardManager

/**
 * What the content server is told about the app on every request: which app ("flipboard", or
 * "briefingplus" on TV), its version and the device.
 */
class ApiConfig {
    val app: String
        get() = if (FlipboardManager.instance.isTvDevice) "briefingplus" else "flipboard"

    /** The version name and build number ("4.3.37.5123"). */
    val ver: String
        get() = FlipboardManager.instance.getDeviceKey()

    /** Device type, maker, model and SDK level ("phone-Google-Pixel 7-35"). */
    val device: String
        get() = "${FlipboardManager.instance.deviceType}-${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.SDK_INT}"
}
