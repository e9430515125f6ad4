/*
 * Holds the activity, an optional section and the navigation-origin string. The three-argument
 * constructor leaves isNavFromItemPromoted and isScrolling false.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

class SectionNavParams(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isNavFromItemPromoted: Boolean = false,
    val isScrolling: Boolean = false,
) {
    constructor(flipboardActivity: FlipboardActivity, section: Section?, navFrom: String) : this(
        flipboardActivity, section, navFrom, false, false
    )
}
