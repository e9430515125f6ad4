/*
 * Runs its checks in order and returns false at the first that fails; true only when all pass.
 */
package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.os.PowerManager

/**
 * Whether videos (video ads among them) may start playing by themselves: the network must be
 * usable and not held to on-demand loading by the mobile data setting, and the device must be
 * neither in battery saver nor under the system's data saver on a metered network.
 */
object AutoplayPolicy {

    @JvmStatic
    fun canAutoplay(): Boolean {
        val manager = FlipboardManager.instance
        val network = manager.networkManager
        if (!network.isNetworkUsable() || network.isOnDemandMode() || network.isOnDemandVideoOnly()) {
            return false
        }
        val context = manager.context
        // A missing service gives null, and the check is skipped rather than blocking autoplay.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager?.isPowerSaveMode == true) {
            return false
        }
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Needs both: on an unmetered network, or with data saver off or the app allowed through
        // it, this check passes.
        if (connectivityManager != null && connectivityManager.isActiveNetworkMetered &&
            connectivityManager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        ) {
            return false
        }
        return true
    }
}
