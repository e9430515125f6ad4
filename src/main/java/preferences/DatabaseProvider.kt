/*
 * Opens the app's default preferences file by name, in private mode.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides the app's default preferences file (binding 5), the one the settings screens and the
 * server's config strings write to; the Branch session and the API client read it.
 */
object DatabaseProvider {
    /**
     * The name packageName plus "_preferences" is the file
     * PreferenceManager.getDefaultSharedPreferences opens. Both therefore see the same values,
     * including the consent keys GppConsent reads.
     */
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
