package flipboard.gui.section

import android.app.Activity
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.service.Section
import flipboard.util.FlipLog

/** The log of the flipped section screen. */
internal val presenterLog: FlipLog = FlipLog.getOrCreateLog("section presenter")

/**
 * The reader has flipped past the cover to the section's first page of content: the moment to
 * point them, once, at the group magazine they were invited to (see promptGroupMagazineIfNeeded).
 */
internal fun onFirstContentPageShown(activity: Activity, section: Section) {
    (activity as? FlipboardActivity)?.let { promptGroupMagazineIfNeeded(it, section) }
}

/**
 * After a jump back to the first page: "Back to top" with an Undo that flips back to the page the
 * reader was on ([previousIndex]). The snackbar is shown and returned so it can be dismissed.
 */
internal fun makeUndoSnackbar(flipView: FlipView, previousIndex: Int): Snackbar =
    Snackbar.make(flipView, R.string.back_to_top, Snackbar.LENGTH_LONG)
        .setAction(R.string.undo_button) { flipView.flipTo(previousIndex, true) }
        .also { it.show() }
