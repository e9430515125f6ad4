/*
 * Receives custom tab click broadcasts and forwards the clicked view id and menu action to the
 * core actions helper.
 */
package com.flipboard.customTabs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import app.customtabs.coreactions.CoreActionsHelper

class CustomTabsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Absent extras are passed on as -1 and null.
        val id = intent.getIntExtra(CustomTabsIntent.EXTRA_REMOTEVIEWS_CLICKED_ID, -1)
        val action = intent.getStringExtra("extra_menu_item_action")
        CoreActionsHelper.onCoreActionClicked(context, id, action)
    }
}
