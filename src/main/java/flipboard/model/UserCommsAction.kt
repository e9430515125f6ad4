package flipboard.model

/**
 * Definition:
 * [type]: the type of action to perform
 * [value]: the value associated with the action.
 *
 * Notes:
 * {URL} and {SEQUENCE} types require a [value]
 * {CUSTOM} does not require a [value]
 */
data class UserCommsAction(
        val type: UserCommsActionType,
        val value: String?,
) {
    /**
     * URL and SEQUENCE need a non-null value; CUSTOM is valid with or without one.
     */
    fun isValid(): Boolean {
        return when {
            (type == UserCommsActionType.URL && value != null) -> true
            (type == UserCommsActionType.SEQUENCE && value != null) -> true
            (type == UserCommsActionType.CUSTOM) -> true
            else -> false
        }
    }
}
