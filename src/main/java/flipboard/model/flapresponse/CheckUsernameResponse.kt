package flipboard.model.flapresponse

/**
 * Whether a username is free: [username] is the name asked about and [available] is true when no
 * account has it yet; success and the error fields come from [FlipboardBaseResponse].
 */
class CheckUsernameResponse(
    val available: Boolean = false,
    val username: String? = null,
) : FlipboardBaseResponse()
