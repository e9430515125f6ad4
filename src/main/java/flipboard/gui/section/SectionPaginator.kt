/*
 * Holds one "paginator" log, created once, and hands that same instance to every caller.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

private val paginatorLog = FlipLog.getOrCreateLog("paginator")
fun getPaginator(): FlipLog = paginatorLog
