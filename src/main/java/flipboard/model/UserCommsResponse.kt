/*
 * Wraps a list of comms items, empty unless one is given.
 */
package flipboard.model

data class UserCommsResponse(
    val results: List<UserCommsItem> = emptyList()
)
