/*
 * Holds a server action; isResetUser is true only when that action is "resetUser".
 */
package flipboard.service

data class ResetUserResponse(
        private var action: String? = null
) {
    fun isResetUser(): Boolean {
        return action == "resetUser"
    }
}
