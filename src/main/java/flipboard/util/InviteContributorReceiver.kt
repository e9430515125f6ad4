/*
 * Reports an invite-contributor usage event when this broadcast arrives, taking magazine and
 * navigation details from its extras. `createIntent` builds the matching intent, so both sides
 * must use the same four extra keys.
 */
package flipboard.util

import ads.reporting.submitInviteUsage
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.toolbox.usage.UsageEvent

class InviteContributorReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // With no extras nothing is reported, and any absent key reaches `submitInviteUsage` as
        // null.
        intent.extras?.let { extras ->
            submitInviteUsage(UsageEvent.EventAction.invite_contributor,
                    extras.getString("extra_magazine_remote_id"),
                    extras.getString("extra_magazine_partner_id"),
                    extras.getString("extra_magazine_invite_link"),
                    extras.getString("extra_nav_from"))
        }
    }

    companion object {
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            val rowIntent = Intent(context, InviteContributorReceiver::class.java)
            rowIntent.putExtra("extra_magazine_remote_id", remoteId)
            // `partnerId` may be null, and the receiver then reads it back as null.
            rowIntent.putExtra("extra_magazine_partner_id", partnerId)
            rowIntent.putExtra("extra_magazine_invite_link", inviteLink)
            rowIntent.putExtra("extra_nav_from", navFrom)
            return rowIntent
        }
    }
}
