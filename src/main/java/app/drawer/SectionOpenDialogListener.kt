/*
 * On the positive dialog action, the current user unfollows the given section, passing true, the
 * controller's navFrom and two nulls.
 */
package app.drawer

import androidx.fragment.app.DialogFragment
import dialog.DialogActionListener
import flipboard.service.FlipboardManager
import flipboard.service.Section

class SectionOpenDialogListener internal constructor(
    private val section: Section,
    private val controller: TocController
) : DialogActionListener() {
    override fun onPositive(dialog: DialogFragment) {
        val user = FlipboardManager.instance.user
        user.unfollowSection(section, true, controller.navFrom, null, null)
    }
}
