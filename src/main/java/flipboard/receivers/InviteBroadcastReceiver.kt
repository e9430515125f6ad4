/*
 * Records a create_invite_link usage event in the general category when this receiver fires. If
 * the intent names the chosen component, the event also carries that app's package name.
 */
package flipboard.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.IntentCompat
import flipboard.toolbox.usage.UsageEvent

class InviteBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The check is strictly above LOLLIPOP, so only SDK 22 and later record anything. On older
        // versions the broadcast is ignored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.create_invite_link, UsageEvent.EventCategory.general)
            // A null intent or a missing component still submits the event, just without
            // target_id.
            if (intent != null) {
                val value: ComponentName? = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
                value?.let {
                    usageEvent.set(UsageEvent.CommonEventData.target_id, it.packageName)
                }
            }
            usageEvent.submit()
        }
    }

    companion object
}
