package util

/** Text from the server as it is shown on screen; see [cleanText]. */
object TextHelper {

    /** [text] fit for display (entities resolved, white space tidied); "" for no text. */
    @JvmStatic
    fun toDisplayText(text: String?): String = text?.cleanText() ?: ""
}
