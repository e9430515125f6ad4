package flipboard.service

/** The signed-in user: [UserSession] under the name that some screens use. */
typealias User = UserSession
