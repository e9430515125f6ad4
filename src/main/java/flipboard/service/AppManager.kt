/*
 * Every member forwards to FlipboardManager.instance, so each throws the same
 * IllegalStateException before the manager has been made.
 */
package flipboard.service

/** Access to the [FlipboardManager] under the name that some screens use. */
object AppManager {
    val instance: FlipboardManager
        @JvmName("currentInstance")
        get() = FlipboardManager.instance

    fun instance(): FlipboardManager = FlipboardManager.instance

    @JvmStatic
    fun getInstance(): FlipboardManager = FlipboardManager.instance

    @JvmStatic
    fun get(): FlipboardManager = FlipboardManager.instance
}
