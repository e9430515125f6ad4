/*
 * Holds the fixed three labels the test dialogs offer as choice items.
 */
package app.settings

object ChoiceOptions {
    private val OPTIONS = arrayOf("one", "two", "three")

    val options: Array<String>
        get() = OPTIONS
}
