/*
 * Declares a BroadcastReceiver whose onReceive returns without acting on the intent.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PackageReplacedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent): Unit {
    }
}
