/*
 * Shared top-level logger named section_view_fragment, obtained once when this file's class is
 * initialized.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

val logger: FlipLog = FlipLog.getOrCreateLog("section_view_fragment")
