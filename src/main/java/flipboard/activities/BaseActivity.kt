package flipboard.activities

/**
 * The app's base activity under the name some screens and helpers use; it is [FlipboardActivity].
 */
typealias BaseActivity = FlipboardActivity
