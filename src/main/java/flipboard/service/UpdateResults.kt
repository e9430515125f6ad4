package flipboard.service

/** Records whether an update discovered a new revision or a new user id. */
private data class UpdateResults(
    var discoveredNewRevision: Int = 0,
    var foundNewUserId: Boolean = false,
)
