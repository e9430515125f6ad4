package app.consent2

import android.annotation.SuppressLint
import android.net.ConnectivityManager

/**
 * Class responsible for checking network connectivity.
 *
 * @param connectivityManager The Android ConnectivityManager.
 */
class ConnectivityChecker(
    private val connectivityManager: ConnectivityManager?
) {
    /**
     * @return true if the internet is successfully connected, false otherwise.
     */
    @SuppressLint("MissingPermission")
    fun isNetworkAvailable(): Boolean {
        // False when the manager is null or no network is active.
        return connectivityManager?.activeNetworkInfo?.isConnectedOrConnecting == true
    }
}
