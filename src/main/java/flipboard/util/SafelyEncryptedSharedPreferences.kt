/*
 * Opens a preference file through EncryptedSharedPreferences with a keystore master key. Any
 * failure to build the key or open the file sends the caller to a plain file instead. Both forms
 * use the enum entry's name, and the plain one adds "_plain", so callers always get a usable
 * SharedPreferences, but values written in one form are not seen in the other.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Opens the app's preference files encrypted (keys and values, with a key kept in the Android
 * keystore). Where the keystore cannot be used (some devices, test environments) the file is
 * opened unencrypted instead of failing, under a separate name so the two forms never mix.
 */
object SafelyEncryptedSharedPreferences {

    /** The app's preference files. */
    @Suppress("EnumEntryName")
    enum class PreferenceFile {
        /**
         * The entry names are the file names on disk, so renaming an entry opens a different,
         * empty file.
         */
        flipboard_settings,
        flipboard_settings_no_backup,
        user_settings,
    }

    @JvmStatic
    fun create(context: Context, file: PreferenceFile): SharedPreferences {
        // Opens the file through the application context, or the given context when it has no
        // application context.
        val appContext = context.applicationContext ?: context
        return try {
            // Building the master key is the step that touches the keystore; a failure here takes
            // the same fallback as a failure to open the file.
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                file.name,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: GeneralSecurityException) {
            // Key and crypto failures fall back to the plain file instead of reaching the caller.
            openUnencrypted(appContext, file, e)
        } catch (e: IOException) {
            // I/O failures while opening the encrypted file fall back the same way.
            openUnencrypted(appContext, file, e)
        } catch (e: RuntimeException) {
            // The keystore provider may be missing altogether (KeyStoreException wrapped, or
            // ProviderException).
            openUnencrypted(appContext, file, e)
        }
    }

    private fun openUnencrypted(context: Context, file: PreferenceFile, cause: Exception): SharedPreferences {
        Log.w("SafelyEncryptedPrefs", "Encrypted preferences unavailable for ${file.name}; using plain storage", cause)
        // For example, user_settings becomes user_settings_plain.
        return context.getSharedPreferences(file.name + "_plain", Context.MODE_PRIVATE)
    }
}
