package ads.reporting

import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent.MethodEventData

object SectionActions {

    /**
     * Opens the edit options of an editable section: the magazine menu when the section is one of
     * the user's magazines, the customize sheet otherwise.
     */
    @JvmStatic
    fun showSectionOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
        val magazine = FlipboardManager.instance.user.findMagazine(section.tocSection.magazineTarget)
        if (magazine != null) {
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        } else {
            BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom)
        }
    }
}
