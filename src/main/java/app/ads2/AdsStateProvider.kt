/*
 * Hands out the starter function returned by the given AppCenterInitializer, a function of the
 * Application and a string; calling provide starts nothing itself.
 */
package app.ads2

import android.app.Application

/**
 * Provides the function that starts crash reporting (App Center) for the application with an app
 * secret (binding 8); the application receives it as its url launcher.
 */
object AdsStateProvider {
    @JvmStatic
    fun provide(appCenterInitializer: AppCenterInitializer): (Application, String) -> Unit =
        appCenterInitializer.getAppCenterStarter()
}
