/*
 * Reads two config.json values through getters that go to ConfigManager.config on every access,
 * and picks the instance the application holds.
 */
package flipboard.service

/**
 * The app-wide settings screens read from the server's config.json ([ConfigManager.config]),
 * always the current values.
 */
class AppConfig {
    /** How old a saved item screen may be and still be restored, in milliseconds. */
    val itemStateRestoreMaximumAgeIntervalMillis: Long
        get() = ConfigManager.config.ItemStateRestoreMaximumAgeIntervalMillis

    /** The user ids that see the debugging tools. */
    val debugUsers: List<String>
        get() = ConfigManager.config.DebugUsers

    companion object {
        private val default = AppConfig()

        /** The settings the application was given, or the app's default ones. */
        @JvmStatic
        fun current(): AppConfig {
            // A context of any other class gives null here, and the shared default instance is
            // returned.
            val app = FlipboardManager.instance.context as? flipboard.app.FlipboardApplication
            return app?.appConfig ?: default
        }
    }
}
