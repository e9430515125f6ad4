/*
 * Something that has a view, opens a sub tab by id, and closes.
 */
package flipboard.gui

import android.view.View

interface SubTabHost {
	val view: View
	fun openSubTab(targetSubTabId: String?, navFrom: String?)
	fun close()
}
