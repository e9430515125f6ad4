package flipboard.model.flapresponse

import flipboard.json.JsonObject2

/**
 * Whether a username is free: [available] is true when no account has it yet (the login screen
 * then knows the input names no account). Defaults to false when the answer omits it.
 */
class CheckUsernameResponse(val available: Boolean = false) : JsonObject2()
