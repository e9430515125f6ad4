/*
 * Action sheet for a full Home. Only the positive button has an action here: it opens the
 * favorites reorder sheet and passes the retry callback along.
 */
package ads.reporting

import androidx.fragment.app.DialogFragment
import dialog.ActionSheetBuilder
import dialog.DialogActionListener
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.toolbox.usage.UsageEvent

/**
 * Home holds at most so many favorites. When adding [title] fails because it is full, the user
 * may edit Home: once something is removed there, [onRetry] adds the item again.
 */
object FavoritesFullDialog {

    fun show(activity: FlipboardActivity, title: String?, onRetry: () -> Unit) {
        ActionSheetBuilder().apply {
            setTitle(title)
            setMessage(R.string.home_maximum_number_error_message)
            setPositiveButton(R.string.edit_button)
            setNegativeButton(R.string.cancel_button)
            setListener(object : DialogActionListener() {
                override fun onPositive(dialog: DialogFragment) {
                    // onRetry is handed to the reorder sheet rather than called here. The usage
                    // method is always home_carousel, whichever screen showed the dialog.
                    FavoritesReorderSheet(activity, UsageEvent.MethodEventData.home_carousel, onRetry).show()
                }
            })
            // The "favorites_full" tag names this sheet in the activity's fragment manager.
            show(activity.supportFragmentManager, "favorites_full")
        }
    }

    /**
     * Another name for show, with the same arguments and effect.
     */
    fun showFavoritesFullAlert(activity: FlipboardActivity, title: String?, onRetry: () -> Unit) = show(activity, title, onRetry)
}
