package app.ads2

import android.content.Context
import android.view.View
import android.widget.PopupWindow
import androidx.core.content.edit
import flipboard.core.R
import flipboard.gui.Popover
import flipboard.service.ConfigHolder
import flipboard.service.ConfigManager
import flipboard.service.getSettingsPreferences
import java.util.Locale

/**
 * Manages the reader view education popover, which is shown only once. Whether it has been
 * shown is kept in the settings preferences.
 */
object ReaderViewEducation {
    /**
     * The popover is shown only while the config flag is on and the visited flag has not been set.
     */
    private fun shouldShowEducation(): Boolean {
        return ConfigManager.getConfig().readerEduEnabled &&
                !getSettingsPreferences().getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderViewEnabled(): Boolean {
        // The blacklist is matched against the full default locale string, such as "en_US", so a
        // bare language code does not match it.
        return ConfigHolder.getInstance().readerEnabled &&
                !ConfigHolder.getInstance().readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }

    /** [isReaderViewEnabled], under the name the article screen uses. */
    @JvmStatic
    fun isEnabled(): Boolean = isReaderViewEnabled()

    /** [showEducationIfNeeded] on the reader-view button [anchorView]. */
    fun showHint(context: Context, anchorView: View) = showEducationIfNeeded(context, anchorView)

    private fun showEducationPopup(context: Context, view: View) {
        val popover = Popover(
            context,
            view,
            Popover.Orientation.VERTICAL,
            false,
            null,
            R.string.reader_view_edu_text,
            null,
            true
        ) { popupWindow: PopupWindow -> dismissPopup(popupWindow) }
        popover.isOutsideTouchable = true
        popover.interactive = true
        popover.show()

        // The visited flag is written right after show(), so the popover never appears a second
        // time even if it is dismissed at once.
        getSettingsPreferences().edit {
            putBoolean("reader_view_visited", true)
        }
    }

    private fun dismissPopup(popupWindow: PopupWindow) {
        popupWindow.dismiss()
    }

    /**
     * Shows the education popover on [anchorView] if the user hasn't been shown it yet.
     * The popup is posted to the anchor view's message queue.
     */
    fun showEducationIfNeeded(context: Context, anchorView: View) {
        if (shouldShowEducation()) {
            // Posting waits until the anchor has been laid out, so the popover can place itself
            // against it.
            anchorView.post { showEducationPopup(context, anchorView) }
        }
    }
}
