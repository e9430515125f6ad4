/*
 * Deletes rows whose uid equals the user's uid through deleteRows, with the uid bound to the ?
 * placeholder. It then logs the count, under the plain tag for the main log and under the tag plus
 * the log's name otherwise.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLog

internal class UserRowDeleteTask(
    private val user: UserSession,
    private val manager: FlipboardManager,
    private val table: String
) : DatabaseHandler() {
    override fun loadRow() {
        val deleteCount = deleteRows(
            "uid = ?",
            arrayOf(user.uid)
        )
        val log = manager.log
        if (log.isEnabled) {
            Log.i(
                if (log === FlipLog.mainLog) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                "Deleted $deleteCount rows for user $user from table $table"
            )
        }
    }
}
