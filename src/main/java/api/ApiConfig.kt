/*
 * Client identity for FLAP requests. The name is read again each time, while the version and
 * device string are computed once per instance.
 */
package api

import android.os.Build
import flipboard.service.FlipboardManager

/**
 * What every FLAP request says about the app: its name ("flipboard", or "briefingplus" on a TV),
 * its id ("ver": version name and build number) and the device ("device": device type, maker,
 * model and Android SDK level). Read from the FlipboardManager when a request is first made.
 */
class ApiConfig {

    /**
     * Not cached, so it follows FlipboardManager's current isTvDevice.
     */
    val appName: String
        get() = if (FlipboardManager.instance.isTvDevice) "briefingplus" else "flipboard"

    /**
     * lazy, so the first read needs FlipboardManager.instance ready, and the value stays fixed
     * after that.
     */
    val appVersion: String by lazy { FlipboardManager.instance.getDeviceKey() }

    /** For example "phone-Google-Pixel 7-34". */
    val deviceInfo: String by lazy {
        "${FlipboardManager.instance.deviceType}-${Build.MANUFACTURER}-${Build.MODEL}-${Build.VERSION.SDK_INT}"
    }
}
