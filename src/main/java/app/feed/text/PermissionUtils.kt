package app.feed.text

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import flipboard.service.SettingsPreferences

/**
 * Runtime permissions: whether one is held, asking for it through an Activity Result launcher,
 * and giving it back.
 */
object PermissionUtils {

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** A launcher whose result is ignored; the caller reads the permission again when it needs it. */
    fun registerPermissionLauncher(activity: ComponentActivity): ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /** A launcher that hands [onResult] whether the permission was granted. Register it before the fragment starts. */
    fun registerPermissionLauncherFragment(fragment: Fragment, onResult: (Boolean) -> Unit): ActivityResultLauncher<String> =
        fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> onResult(granted) }

    /**
     * Asks for [permission] through [launcher]. Returns false, asking nothing, when the system
     * would not show its prompt any more: the user was asked before and refused for good (no
     * rationale is to be shown, yet it is still not granted).
     */
    fun requestPermission(activity: Activity, permission: String, launcher: ActivityResultLauncher<String>): Boolean {
        val prefs = SettingsPreferences.settingsPreferences
        val askedKey = "permission_requested_$permission"
        val askedBefore = prefs.getBoolean(askedKey, false)
        if (askedBefore && !hasPermission(activity, permission) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        ) {
            return false
        }
        prefs.edit().putBoolean(askedKey, true).apply()
        launcher.launch(permission)
        return true
    }

    /** Gives [permission] back once the app's process is ended (Android 13 and later). */
    fun revokePermissionOnKill(context: Context, permission: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.revokeSelfPermissionOnKill(permission)
        }
    }
}
