/*
 * Two actions a section page takes: opening the magazine editor, and reacting when the personalize
 * sheet closes. editMagazine looks the magazine up among the user's magazines before doing
 * anything else. onPersonalized forces a feed refresh only when something changed.
 */
package page

import ads.reporting.SectionSwitcherTracker
import app.magazine.CreateMagazinePresenter
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Opens the editor of the reader's magazine [section] (its title, description, visibility),
 * reporting the tap on edit first when [trackTap] is set. Nothing opens for a magazine the reader
 * doesn't own.
 */
fun editMagazine(
    activity: FlipboardActivity,
    section: Section,
    trackTap: Boolean,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    // The lookup by the section's remote id comes first. For a magazine the user doesn't have, the
    // tap is neither tracked nor is the editor opened.
    val magazine = FlipboardManager.instance.user.magazineFor(section.remoteId) ?: return
    if (trackTap) {
        SectionSwitcherTracker.trackEditTap(section, navFrom)
    }
    // The editor intent gets both the section and the user's magazine record, along with the nav
    // method and source.
    activity.startActivity(CreateMagazinePresenter.createEditIntent(activity, section, magazine, navMethod, navFrom))
}

/** What a section page does once the reader closed the personalize sheet. */
object PersonalizeFeedback {
    /**
     * When the reader [changed] what [section] shows, its feed is loaded again so that the page
     * shows the new mix.
     */
    fun onPersonalized(activity: FlipboardActivity, section: Section, navFrom: String, changed: Boolean) {
        // Nothing reloads while the activity is finishing or when the reader changed nothing.
        if (changed && !activity.isFinishing) {
            FeedUpdater.refreshSectionForced(section, false, false)
        }
    }
}
