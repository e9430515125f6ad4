/*
 * Reports a share as a usage event once the user picks a target in a share chooser. createIntent
 * writes the section, item, nav-from string and promoted flag into an explicit intent for this
 * receiver, and onReceive reads the same extras back to build and submit the event, then tracks an
 * ad share metric.
 */
package com.flipboard.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.IntentCompat

import app.usage.UsageEvents.createItemEvent as forNavFromItem

import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import app.ads2.IntentExtras

/**
 * Receiver for share result, used when creating a chooser dialog.
 */
class ShareResultReceiver : BroadcastReceiver() {

    companion object {
        fun createIntent(context: Context, contextSection: Section?, item: FeedItem, isNavFromItemPromoted: Boolean, navFrom: String): Intent {
            return Intent(context, ShareResultReceiver::class.java).apply {
                IntentExtras.putSection(this, contextSection)
                IntentExtras.putItem(this, item)
                IntentExtras.putNavFrom(this, navFrom)
                // Stored under a literal key that onReceive reads back with a false default.
                putExtra("extra_is_nav_from_item_promoted", isNavFromItemPromoted)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Without an item there is nothing to report, so the broadcast is dropped.
        val feedItem = IntentExtras.getItem(intent) ?: return
        val eventCategory = if (feedItem.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
        val eventAction = UsageEvent.EventAction.share

        val navFrom = IntentExtras.getSection(intent)

        // Package of the app the user picked in the chooser
        var className: String? = null
        // EXTRA_CHOSEN_COMPONENT exists only from API 22, so on older devices the chosen package
        // stays null in the event.
        if (Build.VERSION.SDK_INT >= 22) {
            val component = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
            if (component != null) {
                className = component.packageName
            }
        }

        val event = forNavFromItem(eventCategory, eventAction, navFrom, feedItem, className, -1)
        // Section items also record the section's remote id as the method.
        if (feedItem.isSection) {
            if (feedItem.section != null) {
                event.set(UsageEvent.CommonEventData.method, feedItem.section?.remoteid)
            }
        }
        // Promoted is set when either the sender's flag or the item itself says so.
        if (intent.getBooleanExtra("extra_is_nav_from_item_promoted", false) || feedItem.isPromoted()) {
            event.set(UsageEvent.CommonEventData.promoted, true)
        }
        event.set(UsageEvent.CommonEventData.nav_from, IntentExtras.getNavFrom(intent))

        event.submit(true)

        val flintAd = feedItem.flintAd
        val metricValues = feedItem.metricValues
        // The ad metric runs only after the event is submitted, and only when the item has an ad
        // and a share metric value.
        if (flintAd != null && metricValues != null && metricValues.share != null) {
            AdManager.trackMetric(metricValues.share, flintAd, true, false)
        }
    }
}
