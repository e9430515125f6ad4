package extensions

import util.cleanText

/** String helpers callable from Java and Kotlin alike. */
object StringExtensions {

    /** [text] fit for display: entities resolved, runs of white space made one space, trimmed. */
    @JvmStatic
    fun toDisplayString(text: String): String = text.cleanText()
}
