/*
 * Restarts the app by scheduling LaunchActivity through AlarmManager and then killing the current
 * process. The restart is also offered through a confirmation dialog that other settings screens
 * call.
 */
package app.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import app.ads2.setUpperTitle
import app.math.PendingIntentFlags
import dialog.AlertDialogBuilder
import flipboard.activities.LaunchActivity
import flipboard.core.R

object AppRestarter {
    // Schedules a relaunch shortly after the current process is killed
    fun restartApp(context: Context) {
        val restartIntent = Intent(context, LaunchActivity::class.java)
        restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // FLAG_CANCEL_CURRENT replaces any existing pending intent with request code 0 for this
        // activity, so a repeated restart uses the fresh intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            restartIntent,
            PendingIntentFlags.addMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT, false)
        )
        val alarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm is set 100 ms from now and must be scheduled before killProcess, since nothing
        // in this process runs after that call.
        alarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
        (context as? Activity)?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }

    fun showRestartDialog(context: Context, title: String, messageOverride: String? = null) {
        // A null messageOverride falls back to the standard restart text; the later button only
        // dismisses the dialog.
        AlertDialogBuilder(context)
            .setUpperTitle(title)
            .setMessage(messageOverride ?: context.getString(R.string.restart_dialog_text))
            .setPositiveButton("Close App") { _, _ -> restartApp(context) }
            .setNegativeButton(R.string.restart_dialog_button_later, null)
            .show()
    }
}
