/*
 * Opens the app-private preferences file of the FLAP client.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Provides the preferences file of the FLAP client (binding 17), apart from the settings.
 */
object FileProvider {
    /**
     * A name apart from the settings file keeps these values out of it. Renaming the file loses
     * what is stored.
     */
    private const val FILE_NAME = "flap_client"

    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
