/*
 * On any share error, shows a generic message sheet with an OK button over the given activity; the
 * throwable's details are never shown to the user.
 */
package flipboard.service

import io.reactivex.rxjava3.functions.Consumer
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import dialog.ActionSheetBuilder

class ShareErrorHandler(private val activity: FlipboardActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        showError(t)
    }
    fun showError(t: Throwable) {
        val actionSheetBuilder= ActionSheetBuilder()
        actionSheetBuilder.setMessage(R.string.share_error_generic)
        actionSheetBuilder.setPositiveButton(R.string.ok_button)
        // The sheet is shown through the activity's support fragment manager under the tag error.
        actionSheetBuilder.show(activity.supportFragmentManager, "error")
    }
}
